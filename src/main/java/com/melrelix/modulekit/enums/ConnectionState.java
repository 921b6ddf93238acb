/*
 * Link states of a module; writeData goes ahead only in DeviceLinkStatus_Connected.
 */
package com.melrelix.modulekit.enums;

public enum ConnectionState {
	DeviceLinkStatus_Connecting,
	DeviceLinkStatus_Connected,
	DeviceLinkStatus_Disconnect,
	DeviceLinkStatus_ConnectFailed
}
