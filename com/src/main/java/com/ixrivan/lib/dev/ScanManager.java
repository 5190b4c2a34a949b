/*
 * Keeps one Scanner shared by the whole process and counts who holds it. The getInstance overloads
 * without a type read the stored module type. If none is stored, they probe the candidate models
 * in a fixed order, save the first one that connects and call themselves again. Each then hands
 * off to a typed overload, which builds and connects the scanner. onDestroy releases one holder
 * and tears the scanner down at zero, while finish tears it down at once. wakeUp and sleep share
 * their own nesting counter, so the device is woken by the first request and put to sleep by the
 * last release.
 */
package com.ixrivan.lib.dev;

import android.content.Context;

import com.ixrivan.lib.dev.barcode.except.InvalidScannerTypeException;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.device.DeviceConfigManager;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;

/**
 * barcode scanner 관리하기 위한 클래스
 * 
 * 
 */
public class ScanManager {
	private static final String TAG = ScanManager.class.getSimpleName();

	/**
	 * Returned unchanged by getVersion; it is a fixed string of this class, not the value the
	 * device reports through Scanner.getVersion.
	 */
	private static final String VERSION = "1.0";

	/**
	 * One scanner is shared by every caller; refCount counts successful getInstance calls, and
	 * onDestroy releases the device when that count falls to zero or below.
	 */
	private static Scanner scanner = null;
	private static int refCount = 0;

	/**
	 * Raised only by the two overloads without a type, and only when a scanner already exists; it
	 * appears only in their log lines.
	 */
	private static int mRefCount = 0;

	/**
	 * Number of wakeUp calls not yet matched by sleep; reset whenever the shared scanner is torn
	 * down, so the first wakeUp on a new scanner reaches the device.
	 */
	private static int mWakeUpCount = 0;

	public static boolean mSWDecoder = false;
	public static Context mContext = null;

	/**
	 * BarcodeScanner의 인스턴스를 얻는다.
	 * 
	 * @return BarcodeScanner의 인스턴스.
	 */
	public static Scanner getInstance() {
		// While a scanner exists, the stored type is not read at all and the call only adds a
		// holder.
		if (scanner == null) {
			final DeviceConfigManager manager = DeviceConfigManager.getInstance();
			BarcodeModuleType type = manager.getBarcodeType();
			IxrivanLog.i(TAG, "Barcode device type : " + type.toString());
			// A stored type skips probing; the typed overload connects and counts the holder, so
			// mRefCount is not raised on this path.
			if (type != BarcodeModuleType.None) {
				return getInstance(type);
			}
			else {
				// The order decides which model wins when several would connect: 4710M first, then
				// 5X80I, 955M and MDI3x00, each checked with a throwaway Scanner. 2DN3600 is never
				// probed here, although Scanner accepts it.
				if (checkDevice(BarcodeModuleType.Ixrivan2D4710M_1)) {
					type = BarcodeModuleType.Ixrivan2D4710M_1;
				}
				else if (checkDevice(BarcodeModuleType.Ixrivan2D5X80I_1)) {
					type = BarcodeModuleType.Ixrivan2D5X80I_1;
				}
				else if (checkDevice(BarcodeModuleType.Ixrivan1D955M_1)) {
					type = BarcodeModuleType.Ixrivan1D955M_1;
				}
				else if (checkDevice(BarcodeModuleType.Ixrivan2DMDI3x00)) {
					type = BarcodeModuleType.Ixrivan2DMDI3x00;
				}
				else {
					// Saving None does not stop later probing: the next call reads None again and
					// probes all four models anew.
					type = BarcodeModuleType.None;
					manager.setBarcodeType(type);
					manager.save();
					return null;
				}

				manager.setBarcodeType(type);
				manager.save();

				// The call after the save goes through the stored-type branch above to create the
				// real scanner, so the holder is counted once, by the typed overload.
				return getInstance();
			}
		}
		mRefCount++;
		refCount++;
		IxrivanLog.i(TAG, "INFO. getInstance(" + mRefCount + ")");
		return scanner;
	}

	/**
	 * BarcodeScanner의 인스턴스를 얻는다.
	 * 
	 * @return BarcodeScanner의 인스턴스.
	 */
	public static Scanner getInstance(final Context context) {
		if (scanner == null) {
			final DeviceConfigManager manager = DeviceConfigManager.getInstance();
			BarcodeModuleType type = manager.getBarcodeType();
			IxrivanLog.i(TAG, "Barcode device type : " + type.toString());
			if (type != BarcodeModuleType.None) {
				return getInstance(type, context);
			}
			else {
				// Only the 4710M probe gets the context; the other three are probed exactly as in
				// the overload without a context.
				if (checkDevice(BarcodeModuleType.Ixrivan2D4710M_1, context)) {
					type = BarcodeModuleType.Ixrivan2D4710M_1;
				}
				else if (checkDevice(BarcodeModuleType.Ixrivan2D5X80I_1)) {
					type = BarcodeModuleType.Ixrivan2D5X80I_1;
				}
				else if (checkDevice(BarcodeModuleType.Ixrivan1D955M_1)) {
					type = BarcodeModuleType.Ixrivan1D955M_1;
				}
				else if (checkDevice(BarcodeModuleType.Ixrivan2DMDI3x00)) {
					type = BarcodeModuleType.Ixrivan2DMDI3x00;
				}
				else {
					type = BarcodeModuleType.None;
					manager.setBarcodeType(type);
					manager.save();
					return null;
				}

				manager.setBarcodeType(type);
				manager.save();

				return getInstance(context);
			}
		}
		mRefCount++;
		refCount++;
		IxrivanLog.i(TAG, "INFO. getInstance(" + mRefCount + ")");
		return scanner;
	}

	/**
	 * BarcodeScanner의 인스턴스를 얻는다.
	 * 
	 * @param type
	 * 장치의 Scanner 타입.
	 * @return BarcodeScanner의 인스턴스.
	 */
	public static Scanner getInstance(final BarcodeModuleType type) {
		// Both construction and connect must succeed before the scanner is stored. Either failure
		// leaves scanner null and refCount unchanged, so a null result adds no holder and needs no
		// matching onDestroy.
		if (scanner == null) {
			try {
				scanner = new Scanner(type);
			}
			catch (final InvalidScannerTypeException e) {
				scanner = null;
				IxrivanLog.e(TAG, "ERROR. Failed to allocate scanner instance(" + type + ")", e);
				return null;
			}

			if (!scanner.connect()) {
				scanner = null;
				IxrivanLog.e(TAG, "ERROR. Failed to connect device(" + type + ")");
				return null;
			}

			IxrivanLog.i(TAG, "INFO. Allocate new barcode scanner(" + type + ")");
		}

		// Reached for a new and an existing scanner alike. Example: two calls give 2; the first
		// onDestroy leaves 1 and the scanner alive, and the second drops it to 0 and destroys it.
		refCount++;
		IxrivanLog.i(TAG, "INFO. Get barcode scanner instance (" + type + ") - [" + refCount + "]");
		return scanner;
	}

	/**
	 * BarcodeScanner의 인스턴스를 얻는다.
	 * 
	 * @param type
	 * 장치의 Scanner 타입.
	 * @return BarcodeScanner의 인스턴스.
	 */
	public static Scanner getInstance(final BarcodeModuleType type, final Context context) {
		if (scanner == null) {
			try {
				// The 4710M is the only model built with the context, matching the probe in
				// checkDevice.
				if (type == BarcodeModuleType.Ixrivan2D4710M_1) {
					scanner = new Scanner(type, context);
				}
				else {
					scanner = new Scanner(type);
				}
			}
			catch (final InvalidScannerTypeException e) {
				scanner = null;
				IxrivanLog.e(TAG, "ERROR. Failed to allocate scanner instance(" + type + ")", e);
				return null;
			}

			if (!scanner.connect()) {
				scanner = null;
				IxrivanLog.e(TAG, "ERROR. Failed to connect device(" + type + ")");
				return null;
			}

			IxrivanLog.i(TAG, "INFO. Allocated new barcode scanner(" + type + ")");
		}

		refCount++;
		IxrivanLog.i(TAG, "INFO. Get barcode scanner instance (" + type + ") - [" + refCount + "]");
		return scanner;
	}

	/**
	 * BarcodeScanner 인스턴스를 반환한다. ref count 값이 0일 때 인스턴스가 할당 해제된다.
	 */
	public static void onDestroy() {
		refCount--;

		// The test is at most zero rather than equal to zero, so an extra onDestroy still destroys
		// and clears the scanner.
		if (refCount <= 0) {
			if (scanner != null)
				scanner.destroy();
			scanner = null;
			// Without this reset, the first wakeUp on the next scanner could skip the device call.
			mWakeUpCount = 0;
			IxrivanLog.i(TAG, "INFO. Destroy barcode scanner");
		}

		IxrivanLog.i(TAG, "INFO. Destroy barcode scanner instance (" + refCount + ")");
	}

	/**
	 * Unlike onDestroy, ignores any holders still outstanding: it zeroes both counters and
	 * destroys the scanner at once.
	 */
	public static void finish() {
		refCount = 0;
		mWakeUpCount = 0;
		if (scanner != null) {
			scanner.destroy();
			scanner = null;
		}
	}

	public static int getRefCount() {
		return refCount;
	}

	/**
	 * Probes with a temporary Scanner of its own and leaves the shared scanner untouched; on
	 * success the temporary one is destroyed before returning true.
	 */
	public static boolean checkDevice(final BarcodeModuleType type) {
		Scanner device = null;
		IxrivanLog.i(TAG, "+++INFO. Checked Device (%s)", type);
		try {
			device = new Scanner(type);
		}
		catch (final InvalidScannerTypeException e) {
			IxrivanLog.e(TAG, e, "ERROR. Failed to check device to scanner instance(%s)", type);
			return false;
		}
		if (!device.connect()) {
			IxrivanLog.e(TAG, "ERROR. Failed to check device to connect device(%s)", type);
			return false;
		}
		device.destroy();
		IxrivanLog.i(TAG, "---INFO. Checked Device (%s)", type);
		return true;

	}

	/**
	 * Same probe as above, except that a 4710M is built with the context.
	 */
	public static boolean checkDevice(final BarcodeModuleType type, final Context context) {
		Scanner device = null;
		IxrivanLog.i(TAG, "+++INFO. Checked Device (%s)", type);
		try {
			if (type == BarcodeModuleType.Ixrivan2D4710M_1) {
				device = new Scanner(type, context);
			}
			else {
				device = new Scanner(type);
			}
		}
		catch (final InvalidScannerTypeException e) {
			IxrivanLog.e(TAG, e, "ERROR. Failed to check device to scanner instance(%s)", type);
			return false;
		}
		if (!device.connect()) {
			IxrivanLog.e(TAG, "ERROR. Failed to check device to connect device(%s)", type);
			return false;
		}
		device.destroy();
		IxrivanLog.i(TAG, "---INFO. Checked Device (%s)", type);
		return true;

	}

	public static void wakeUp() {
		IxrivanLog.i(TAG, "+++INFO. wakeUp()");
		// Without a shared scanner the counter is not changed, so a wakeUp made before getInstance
		// is not remembered.
		if (scanner == null) {
			IxrivanLog.e(TAG, "ERROR. wakeUp() - Failed to invalidate reader instance");
			return;
		}
		// Calls nest. Example: wakeUp, wakeUp gives 2 with one device wake; a sleep leaves 1 and
		// the device awake; the next sleep reaches 0 and puts it to sleep.
		if (mWakeUpCount <= 0) {
			IxrivanLog.d(TAG, "DEBUG. wakeUp() - do wakeUp");
			scanner.wakeUp();
		}
		mWakeUpCount++;
		IxrivanLog.i(TAG, "---INFO. wakeUp() - [Wakeup Count : %d]", mWakeUpCount);
	}

	public static void sleep() {
		IxrivanLog.i(TAG, "+++INFO. sleep()");

		if (scanner == null) {
			IxrivanLog.e(TAG, "ERROR. sleep() - Failed to invalidate reader instance");
			return;
		}

		// Decrementing first means the release that brings the count to zero is the one that
		// reaches the device.
		mWakeUpCount--;

		if (mWakeUpCount <= 0) {
			IxrivanLog.d(TAG, "DEBUG. sleep() - do sleep");
			scanner.sleep();
		}

		IxrivanLog.i(TAG, "---INFO. sleep() - [Wakeup Count : %d]", mWakeUpCount);
	}

	/**
	 * BarcodeScanManager의 버전 정보를 얻는다.
	 * 
	 * @return BarcodeScanManager의 버전 문자열.
	 */
	public static String getVersion() {
		return VERSION;
	}

}
