package com.melrelix.modulekit.base;

import android.bluetooth.BluetoothGattCallback;

/**
 * The events of one GATT link, as BaseBleManager hands them on.
 */
public abstract class GattCallback extends BluetoothGattCallback {
}
