// Stand-in for the phone's GATT link to a battery board: a Robolectric shadow of BluetoothGatt
// that answers as the BatteryBoard in range does, each answer posted to the main looper as the
// phone's stack calls back later. No callback comes after close().
package com.melrelix.board;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowBoardGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BatteryBoard board;
    private boolean up;
    private boolean closed;

    /**
     * Brings the link up with the board in range at the device's address; with none there, the
     * attempt fails as a phone's does (status 133).
     */
    void connectTo(BatteryBoard board) {
        this.board = board;
        if (board == null) {
            post(133, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        up = true;
        board.linked(this);
        post(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private void post(final int status, final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) {
                    getGattCallback().onConnectionStateChange(gatt, status, state);
                }
            }
        });
    }

    private void post(Runnable answer) {
        final Runnable r = answer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed && up) {
                    r.run();
                }
            }
        });
    }

    @Implementation
    protected boolean discoverServices() {
        post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGattService s : board.services()) {
                    addDiscoverableService(s);
                }
                ShadowBoardGatt.super.discoverServices();
            }
        });
        return up;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return up;
    }

    /**
     * Unlike Android, which refuses a request while another is pending, these calls never report
     * busy.
     */
    @Implementation
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        post(new Runnable() {
            @Override
            public void run() {
                // Answers with the value already held on the phone, not the board's; Android reads
                // the remote device.
                getGattCallback().onCharacteristicRead(gatt, characteristic, characteristic.getValue(), BluetoothGatt.GATT_SUCCESS);
            }
        });
        return up;
    }

    @Implementation
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor) {
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return up;
    }

    /**
     * The write completes first; the board's answer follows.
     */
    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue().clone();
        post(new Runnable() {
            @Override
            public void run() {
                getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                board.written(value);
            }
        });
        return up;
    }

    /**
     * A notification from the board on its notify characteristic.
     */
    void notifyApp(final byte[] value) {
        post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothGattService s : getServices()) {
                    for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                        if (ch.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                            ch.setValue(value);
                            getGattCallback().onCharacteristicChanged(gatt, ch, value);
                            return;
                        }
                    }
                }
            }
        });
    }

    /**
     * The board went away: the app hears the link drop (status 8, a link timeout).
     */
    void lost() {
        if (up) {
            up = false;
            board.unlinked(this);
            post(8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Only a link that is up reports going down.
     */
    @Implementation
    protected void disconnect() {
        if (up) {
            up = false;
            board.unlinked(this);
            post(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        if (board != null) {
            board.unlinked(this);
        }
        up = false;
        super.close();
    }
}
