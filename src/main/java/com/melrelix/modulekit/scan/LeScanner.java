/*
 * Wraps the platform LE scanner as a process-wide singleton that passes each result carrying a
 * scan record on to the current ScanCallback. init must run before startScan; until it has run,
 * start and stop do nothing. The same leCallback object goes to both startScan and stopScan, so
 * the platform can match the stop to the scan it started.
 */
package com.melrelix.modulekit.scan;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Scans through BluetoothLeScanner (API 21 and up).
 */
public class LeScanner {
	private static LeScanner instance;
	private final Context appContext;
	private BluetoothLeScanner leScanner;
	private ScanCallback callback;
	private final android.bluetooth.le.ScanCallback leCallback = new android.bluetooth.le.ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			// Read once into a local so that a stopScan clearing the field between the check and
			// the call cannot lead to a call on null.
			ScanCallback cb = LeScanner.this.callback;
			// A result without a scan record is dropped, since the record's bytes are what the
			// callback receives.
			if (cb != null && result.getScanRecord() != null) {
				cb.onDeviceScanned(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
			}
		}
	};

	public static synchronized LeScanner getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context so that the singleton never holds on to an activity.
			instance = new LeScanner(context.getApplicationContext());
		}
		return instance;
	}

	private LeScanner(Context context) {
		this.appContext = context;
	}

	public void init() {
		BluetoothManager manager = (BluetoothManager) this.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
		this.leScanner = manager.getAdapter().getBluetoothLeScanner();
	}

	public void startScan(ScanCallback callback) {
		this.callback = callback;
		if (this.leScanner != null) {
			this.leScanner.startScan(this.leCallback);
		}
	}

	public void stopScan() {
		this.callback = null;
		if (this.leScanner != null) {
			this.leScanner.stopScan(this.leCallback);
		}
	}
}
