/*
 * Wraps BluetoothAdapter's older LE scan as a process-wide singleton that forwards every
 * advertisement, with its raw record, to the current ScanCallback. init fetches the adapter and
 * must come before startScan; without it, start and stop do nothing. The one leCallback instance
 * goes to both startLeScan and stopLeScan, so stopping finds the scan to end.
 */
package com.melrelix.modulekit.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Scans through BluetoothAdapter.startLeScan (before API 21).
 */
public class LegacyScanner {
	private static LegacyScanner instance;
	private final Context appContext;
	private BluetoothAdapter adapter;
	private ScanCallback callback;
	private final BluetoothAdapter.LeScanCallback leCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Copied to a local so that stopScan nulling the field mid-call cannot cause a call on
			// null; advertisements arriving after stopScan are dropped.
			ScanCallback cb = LegacyScanner.this.callback;
			if (cb != null) {
				cb.onDeviceScanned(device, rssi, scanRecord);
			}
		}
	};

	public static synchronized LegacyScanner getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context so that the singleton never holds on to an activity.
			instance = new LegacyScanner(context.getApplicationContext());
		}
		return instance;
	}

	private LegacyScanner(Context context) {
		this.appContext = context;
	}

	public void init() {
		BluetoothManager manager = (BluetoothManager) this.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
		this.adapter = manager.getAdapter();
	}

	public void startScan(ScanCallback callback) {
		this.callback = callback;
		if (this.adapter != null) {
			this.adapter.startLeScan(this.leCallback);
		}
	}

	public void stopScan() {
		this.callback = null;
		if (this.adapter != null) {
			this.adapter.stopLeScan(this.leCallback);
		}
	}
}
