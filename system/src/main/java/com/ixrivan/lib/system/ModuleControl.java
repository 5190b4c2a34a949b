/*
 * Powers the 1D or 2D barcode module by writing one ASCII byte to its sysfs node. Both public
 * calls share power(), which logs a failure instead of throwing it.
 */
package com.ixrivan.lib.system;

import com.ixrivan.lib.diagnostics.IxrivanLog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Switches the scanner modules' power through their power nodes (under the ixrivan.dev.root
 * setting): "1" powers a module on, "0" off.
 */
public final class ModuleControl {
	private static final String TAG = ModuleControl.class.getSimpleName();

	private static final String POWER_1D = "/sys/class/barcode/power_1d";
	private static final String POWER_2D = "/sys/class/barcode/power_2d";

	private ModuleControl() {
	}

	public static void power1dBarcodeDevice(boolean on) {
		power(POWER_1D, on);
	}

	public static void power2dBarcodeDevice(boolean on) {
		power(POWER_2D, on);
	}

	private static void power(String node, boolean on) {
		// With ixrivan.dev.root unset the prefix is empty, so the node path is used as is; set to
		// /tmp/r, it becomes /tmp/r/sys/class/barcode/power_1d.
		String path = System.getProperty("ixrivan.dev.root", "") + node;
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(on ? '1' : '0');
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. Failed to power %s [%s]", on ? "on" : "off", path);
		}
	}
}
