/*
 * Lifecycle states that BarcodeEventManager.raiseOnStateChanged hands to listeners.
 */
package com.ixrivan.lib.dev.barcode.type;

public enum EventType {
	Unknown,
	SystemPowerUp,
	DeviceConnect,
	DeviceDisconnect,
	SystemPowerDown
}
