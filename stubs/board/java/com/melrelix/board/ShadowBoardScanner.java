// Stand-in for the radio that hears battery boards advertise: a Robolectric shadow of
// BluetoothLeScanner that reports each BatteryBoard in range to every running scan, at once and
// then every half second until the scan stops.
package com.melrelix.board;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.HashMap;
import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowBoardScanner extends ShadowBluetoothLeScanner {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<ScanCallback, Runnable> running = new HashMap<>();

    @Implementation
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        super.startScan(filters, settings, callback);
        Runnable advertise = new Runnable() {
            @Override
            public void run() {
                // Every board in range is reported whatever the filters and settings passed in,
                // unlike Android, which delivers only results that match the scan's filters and
                // honours its settings.
                for (BatteryBoard board : BatteryBoard.inRange()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(board.device(),
                            ScanRecord.parseFromBytes(board.scanRecord()), board.rssi, SystemClock.elapsedRealtimeNanos()));
                }
                handler.postDelayed(this, 500);
            }
        };
        running.put(callback, advertise);
        handler.post(advertise);
    }

    @Implementation
    protected void stopScan(ScanCallback callback) {
        super.stopScan(callback);
        Runnable advertise = running.remove(callback);
        if (advertise != null) {
            handler.removeCallbacks(advertise);
        }
    }
}
