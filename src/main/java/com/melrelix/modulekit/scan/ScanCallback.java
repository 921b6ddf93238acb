package com.melrelix.modulekit.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Hears each advertisement that a scanner sees, with its raw scan record.
 */
public interface ScanCallback {
	/**
	 * Called for every advertisement, so one device is heard many times.
	 */
	void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
}
