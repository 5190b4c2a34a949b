/*
 * Guards use of the device by holding an exclusive file lock on a lock file in a data directory
 * that depends on the device type. lock() builds the path, opens the file read-write and tries a
 * non-blocking lock, then keeps the file, channel and lock in shared static fields. unlock()
 * releases those fields later. After a successful lock() a shutdown hook thread calls unlock()
 * when the JVM exits, so lock() must succeed before unlock() has anything to release.
 */
package com.ixrivan.lib.system.device.lock;

import android.os.Environment;

import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.device.DeviceManager;
import com.ixrivan.lib.system.device.type.DeviceType;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Locale;

public class DeviceLock {

	/*
	 * Properties
	 */
	private static final String TAG = DeviceLock.class.getSimpleName();

	private static final String PATH_NAME = "device";
	private static final String FILE_NAME = "device.lock";

	private static File lockFile;
	private static FileChannel channel;
	private static FileLock lock;

	public static boolean lock() {
		String fileName = String.format(Locale.US, "%s/%s", getUserDataPath(),
				FILE_NAME);
		lockFile = new File(fileName);

		try {
			channel = new RandomAccessFile(lockFile, "rw").getChannel();
			// tryLock does not wait: it returns null when another program holds the lock, and
			// throws when this JVM already holds it, which the catch below turns into false.
			lock = channel.tryLock();
			if (lock == null) {
				// Closes the channel on a failed attempt so the file is not left open.
				channel.close();
				IxrivanLog.e(TAG, "ERROR. lock() - Failed to acquire an exclusive lock");
				return false;
			}  else {
				IxrivanLog.d(TAG, "DEBUG. lock() - Acquired an exclusive lock successfully.");
			}
		} catch (Exception e) {
			IxrivanLog.e(TAG, e, "ERROR. lock() - Failed to lock");
			return false;
		}
		
		HookShutdown hookShutdown = new HookShutdown();
		// Every successful call adds another hook, and each hook calls unlock() on exit.
		Runtime.getRuntime().addShutdownHook(hookShutdown);

		return true;
	}
	
	public static boolean unlock() {
		boolean released = false;
		
		try
		{
			// lock is null when lock() has not run or its last tryLock got no lock, and then the
			// method returns false.
			if (lock!=null) 
			{
				// The lock is released before its channel is closed.
				lock.release();
				channel.close();
				
				released = true;
				
				IxrivanLog.d(TAG, "DEBUG. unlock() - Released an exclusive lock successfully.");
			}
		} catch (Exception e) {
			IxrivanLog.e(TAG, e, "ERROR. unlock() - Failed to unlock");
		}
		
		return released;
	}

	/**
	 * This method will return a Device Data path according to a hardware.
	 * 
	 * @return data path
	 */
	private static String getUserDataPath() {

		String userDataPath = null;

		DeviceType deviceType = DeviceManager.getDeviceType();

		// The three AT911 types resolve to a device folder under the internal data directory, for
		// example /data/device. Every other type, including the default case, uses external
		// storage.
		switch (deviceType) {

		case AT911:
		case AT911_HILTI_US:
		case AT911_HILTI_EU:
			userDataPath = String.format(Locale.US, "%s/%s", Environment.getDataDirectory(), PATH_NAME);
			
			break;
			
		case AT911N:
		case XC2910:
		case XC9910:
		case AT911N_HILTI_US:
		case AT911N_HILTI_EU:
		case AT511:
		case AT311:
		case AT312:
		case XCRF1003:
		case AT870A:
			
			userDataPath = String.format(Locale.US, "%s/%s", 
					Environment.getExternalStorageDirectory(), 
					PATH_NAME);
			
			break;
			
		default:
			
			userDataPath = String.format(Locale.US, "%s/%s", 
					Environment.getExternalStorageDirectory(), 
					PATH_NAME);

			break;
		}

		IxrivanLog.i(TAG,"INFO. getUserDataPath() - [%s]", userDataPath);

		return userDataPath;
	}
	
	/*
	 * Inner classes
	 */
	public static class HookShutdown extends Thread
	{
		@Override
		public void run()
	    {
			IxrivanLog.d(TAG, "+++ DEBUG. unlock");
			unlock();
			IxrivanLog.d(TAG, "--- DEBUG. unlock");
	    }

	}

}
