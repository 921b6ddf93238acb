/*
 * Hears a write's outcome; on failure e carries a code such as 6200.
 */
package com.melrelix.modulekit.interfaces;

import com.melrelix.modulekit.ModuleException;

public interface WriteCallback {
	void write(boolean success, ModuleException e);
}
