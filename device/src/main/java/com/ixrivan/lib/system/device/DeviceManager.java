/*
 * Maps the running device's Build.MODEL to a DeviceType by exact, case-sensitive comparison with
 * each type's toString(); the first match in declaration order wins.
 */
package com.ixrivan.lib.system.device;

import android.os.Build;

import com.ixrivan.lib.system.device.type.DeviceType;

public final class DeviceManager {

	private DeviceManager() {
	}

	/**
	 * The device type whose display name is Build.MODEL; Unknown when none matches.
	 */
	public static DeviceType getDeviceType() {
		for (DeviceType type : DeviceType.values()) {
			if (type.toString().equals(Build.MODEL)) {
				return type;
			}
		}
		return DeviceType.Unknown;
	}
}
