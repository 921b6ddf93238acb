// Stand-in for the phone's side of connecting to a battery board: a Robolectric shadow of
// BluetoothDevice whose connectGatt links to the BatteryBoard in range at its address.
package com.melrelix.board;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowBoardDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ((ShadowBoardGatt) Shadow.extract(gatt)).connectTo(BatteryBoard.find(device.getAddress()));
        return gatt;
    }
}
