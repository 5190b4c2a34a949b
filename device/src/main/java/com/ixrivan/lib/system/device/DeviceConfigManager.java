/*
 * Keeps one barcode module type per process. It is read from device/device.properties under
 * external storage when the singleton is first built, and written back only when save() is called.
 * The getter, the setter and save share the instance lock. The file path is worked out again on
 * each use from the current external storage directory.
 */
package com.ixrivan.lib.system.device;

import android.os.Environment;

import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Remembers the barcode module type in a properties file in the "device" folder of external
 * storage.
 */
public class DeviceConfigManager {
	private static final String TAG = DeviceConfigManager.class.getSimpleName();

	private static final String PATH_NAME = "device";
	private static final String FILE_NAME = "device.properties";
	private static final String KEY_BARCODE_TYPE = "barcode.type";

	private static DeviceConfigManager instance;

	private BarcodeModuleType barcodeType = BarcodeModuleType.None;

	/**
	 * Three cases all leave the type at None: a missing file, an unreadable one, and a stored name
	 * that is no constant (valueOf throws IllegalArgumentException). An absent key also reads as
	 * None.
	 */
	private DeviceConfigManager() {
		File file = getFile();
		if (!file.exists()) {
			return;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
			barcodeType = BarcodeModuleType.valueOf(props.getProperty(KEY_BARCODE_TYPE, "None"));
		} catch (IOException | IllegalArgumentException e) {
			IxrivanLog.e(TAG, e, "ERROR. Failed to load [%s]", file);
		}
	}

	/**
	 * The file is read only on the first call, so later changes to it on disk are not seen by this
	 * process.
	 */
	public static synchronized DeviceConfigManager getInstance() {
		if (instance == null) {
			instance = new DeviceConfigManager();
		}
		return instance;
	}

	public synchronized BarcodeModuleType getBarcodeType() {
		return barcodeType;
	}

	/**
	 * This changes memory only; the file keeps the old value until save() succeeds.
	 */
	public synchronized void setBarcodeType(BarcodeModuleType type) {
		barcodeType = type;
	}

	public synchronized boolean save() {
		File file = getFile();
		// The mkdirs result is not checked; if the folder still cannot be made, opening the stream
		// throws and save returns false.
		file.getParentFile().mkdirs();
		Properties props = new Properties();
		props.setProperty(KEY_BARCODE_TYPE, barcodeType.name());
		try (OutputStream out = new FileOutputStream(file)) {
			// store writes the whole file anew, so any other keys an earlier file held are
			// dropped.
			props.store(out, null);
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. Failed to save [%s]", file);
			return false;
		}
		return true;
	}

	private static File getFile() {
		return new File(new File(Environment.getExternalStorageDirectory(), PATH_NAME), FILE_NAME);
	}
}
