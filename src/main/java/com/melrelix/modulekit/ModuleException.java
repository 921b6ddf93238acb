package com.melrelix.modulekit;

/**
 * Error reported by the library, e.g. 6200 for a dropped link and 6201 for a failed connect.
 */
public class ModuleException extends Exception {
	/**
	 * The library's error code, such as 6200; Exception keeps the message.
	 */
	private final int code;

	public ModuleException(int code, String message) {
		super(message);
		this.code = code;
	}
}
