/*
 * Hears data the module notifies, one piece per call, in arrival order.
 */
package com.melrelix.modulekit.interfaces;

public interface MTModuleListener {
	void didReceiveData(byte[] data);
}
