/*
 * The answers checkBluetoothState gives: no LE support, adapter off, or adapter on.
 */
package com.melrelix.modulekit.enums;

public enum BluetoothState {
	BluetoothStateNotSupported,
	BluetoothStatePowerOff,
	BluetoothStatePowerOn
}
