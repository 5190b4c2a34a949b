/*
 * Checks under Robolectric that DeviceLock grants one holder at a time. It also checks that the
 * model, read from Build.MODEL through DeviceManager, decides where the lock file goes: the device
 * folder of external storage or of the data directory.
 */
package com.ixrivan.lib.system.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.ixrivan.lib.system.device.lock.DeviceLock;
import com.ixrivan.lib.system.device.type.DeviceType;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {

	/**
	 * DeviceLock is used through static calls, so a lock left held by one test would make the next
	 * test's first lock() fail; unlocking here keeps the tests apart.
	 */
	@After
	public void tearDown() {
		DeviceLock.unlock();
	}

	@Test
	public void lockIsExclusiveUntilUnlocked() {
		ShadowBuild.setModel("AT911N");
		new File(Environment.getExternalStorageDirectory(), "device").mkdirs();

		assertTrue(DeviceLock.lock());
		// A second lock() while held fails even on the same thread, so the lock is not reentrant.
		assertFalse(DeviceLock.lock());
		assertTrue(DeviceLock.unlock());
		assertTrue(DeviceLock.lock());
	}

	@Test
	public void deviceTypeFollowsModelAndPicksLockPath() {
		ShadowBuild.setModel("AT911N");
		assertEquals(DeviceType.AT911N, DeviceManager.getDeviceType());
		new File(Environment.getExternalStorageDirectory(), "device").mkdirs();
		assertTrue(DeviceLock.lock());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "device/device.lock").exists());
		DeviceLock.unlock();

		// This model maps to AT911_HILTI_US, whose lock file is expected under the data directory.
		// The earlier lock was released just before, so this lock() succeeds.
		ShadowBuild.setModel("AT911(HILTI[US])");
		assertEquals(DeviceType.AT911_HILTI_US, DeviceManager.getDeviceType());
		File data = new File(Environment.getDataDirectory(), "device");
		data.mkdirs();
		assertTrue(DeviceLock.lock());
		assertTrue(new File(data, "device.lock").exists());

		// The lock taken above is still held here and is released by tearDown.
		ShadowBuild.setModel("NO SUCH MODEL");
		assertEquals(DeviceType.Unknown, DeviceManager.getDeviceType());
	}
}
