package com.melrelix.modulekit.enums;

/**
 * How data goes to the module: Once writes it whole, Dis splits it into PacketSplitter frames.
 */
public enum ServiceEnum {
	/**
	 * The default; such a module writes data whole, as Once does.
	 */
	UnSopport,
	Once,
	Dis
}
