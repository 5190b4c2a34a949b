/*
 * Small system helpers: a sleep that swallows interrupts, and a wake-lock release that writes the
 * library's lock name to the kernel node. The release logs a failure rather than throwing it.
 */
package com.ixrivan.lib.util;

import com.ixrivan.lib.diagnostics.IxrivanLog;

import java.io.FileOutputStream;
import java.io.IOException;

public final class SysUtil {
	private static final String TAG = SysUtil.class.getSimpleName();

	/** The kernel's wake-lock release node, under the ixrivan.dev.root setting. */
	private static final String WAKE_UNLOCK = "/sys/power/wake_unlock";

	/** The name under which the library holds its wake lock. */
	public static final String WAKE_LOCK_NAME = "ixrivan_barcode";

	private SysUtil() {
	}

	/**
	 * Waits for ms milliseconds of real time; an interrupt ends the wait early.
	 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	/**
	 * Releases the library's wake lock through the kernel's wake_unlock node.
	 */
	public static void wakeUnlock() {
		// Uses the same root prefix as the power and serial nodes, so tests can redirect the write
		// into a folder.
		String path = System.getProperty("ixrivan.dev.root", "") + WAKE_UNLOCK;
		try (FileOutputStream out = new FileOutputStream(path)) {
			// getBytes uses the platform charset, which encodes this ASCII name byte for byte.
			out.write(WAKE_LOCK_NAME.getBytes());
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. wakeUnlock() - Failed to write [%s]", path);
		}
	}
}
