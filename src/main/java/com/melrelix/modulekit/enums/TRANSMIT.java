package com.melrelix.modulekit.enums;

/**
 * The text that the transport characteristic (0x2A23) carries for each transport mode.
 */
public enum TRANSMIT {
	/**
	 * "single" means whole writes, as Once; "subpackage" means frames.
	 */
	TRANSMIT_LEAGCY("single"),
	TRANSMIT_SUBPACKAGE("subpackage");

	private final String transmit;

	TRANSMIT(String transmit) {
		this.transmit = transmit;
	}

	public String getTransmit() {
		return this.transmit;
	}
}
