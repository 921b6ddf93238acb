/*
 * Hears the current list of scanned modules on each scan report.
 */
package com.melrelix.modulekit.interfaces;

import com.melrelix.modulekit.MTModule;

import java.util.LinkedList;

public interface ScanMTModuleCallback {
	void onScannedMTModule(LinkedList<MTModule> modules);
}
