/*
 * Hears whether a module's handshake succeeded, as one flag.
 */
package com.melrelix.modulekit.interfaces;

public interface HandshakeCallback {
	void handshake(boolean success);
}
