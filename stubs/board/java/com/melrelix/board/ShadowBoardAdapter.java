// Stand-in for the radio that hears battery boards advertise, for the older scan call: a
// Robolectric shadow of BluetoothAdapter whose startLeScan reports each BatteryBoard in range,
// at once and then every half second until stopLeScan.
package com.melrelix.board;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashMap;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowBoardAdapter extends ShadowBluetoothAdapter {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<BluetoothAdapter.LeScanCallback, Runnable> running = new HashMap<>();

    @Implementation
    protected boolean startLeScan(UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        Runnable advertise = new Runnable() {
            @Override
            public void run() {
                // Every board in range is reported whatever serviceUuids asks for, unlike Android,
                // which filters by those services.
                for (BatteryBoard board : BatteryBoard.inRange()) {
                    callback.onLeScan(board.device(), board.rssi, board.scanRecord());
                }
                handler.postDelayed(this, 500);
            }
        };
        running.put(callback, advertise);
        handler.post(advertise);
        return started;
    }

    @Implementation
    protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        super.stopLeScan(callback);
        Runnable advertise = running.remove(callback);
        if (advertise != null) {
            handler.removeCallbacks(advertise);
        }
    }
}
