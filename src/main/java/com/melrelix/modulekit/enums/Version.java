/*
 * Named firmware version levels, from UNDEFIND up to VERSION3_1_0.
 */
package com.melrelix.modulekit.enums;

public enum Version {
	UNDEFIND,
	VERSIONBASE,
	VERSION1_6_0,
	VERSION2_3_0,
	VERSION3_1_0
}
