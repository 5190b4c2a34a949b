/*
 * Checks how ScanManager chooses the shared scanner and controls its lifetime. This covers
 * detecting which engine is fitted, saving that type in device/device.properties on external
 * storage and reusing it, and the reference count that keeps the scanner open while holders
 * remain. It also covers nested wake-up and sleep, and release on a shutdown broadcast. Engines
 * are stubs placed on the serial ports of the selected device model. Power is checked through the
 * power_1d node under the test root, which is expected to read 0 once the scanner is released.
 */
package com.ixrivan.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.device.DeviceConfigManager;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;
import com.ixrivan.lib.util.SysUtil;
import com.ixrivan.stubs.SsiEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ScanManagerTest extends EngineTestSupport {
	private static final String POWER_1D = "sys/class/barcode/power_1d";

	/** XCRF1003 puts the SE955 on ttySAC1 and the SE4710 on ttyMT1. */
	private void se955() throws IOException {
		useModel("XCRF1003 (IXRIVAN)");
		engine(new SsiEngine(root, "/dev/ttySAC1", new byte[] { 'S', '1', ' ', 'B', ' ', (byte) 0x98, ' ' }));
	}

	private void se4710() throws IOException {
		// Unlike se955, this does not set the model, so it relies on se955 having been called
		// first to place the stub on that model's port.
		engine(new SsiEngine(root, "/dev/ttyMT1", new byte[] { 'R', ' ', 'B', ' ', 7, ' ', 'F', ' ', 0x5B }));
	}

	/**
	 * Reads the properties file where the detected barcode type is stored, so tests can check what
	 * was saved.
	 */
	private String saved() throws IOException {
		return new String(Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "device/device.properties").toPath()));
	}

	@Test
	public void detectsSavesAndReopensTheSavedType() throws Exception {
		se955();
		se4710();
		// checkDevice finds the 1D engine and reports true, yet leaves its power off afterwards.
		assertTrue(ScanManager.checkDevice(BarcodeModuleType.Ixrivan1D955M_1));
		assertEquals("0", node(POWER_1D));

		// With both engines present, detection picks the 2D engine and saves that type.
		assertEquals(BarcodeModuleType.Ixrivan2D4710M_1, ScanManager.getInstance().getScannerType());
		assertTrue(saved().contains("Ixrivan2D4710M_1"));

		ScanManager.finish();
		// After finish, a saved type takes precedence, so the next getInstance opens the 1D engine
		// even though both stubs are still present.
		DeviceConfigManager.getInstance().setBarcodeType(BarcodeModuleType.Ixrivan1D955M_1);
		assertEquals(BarcodeModuleType.Ixrivan1D955M_1, ScanManager.getInstance().getScannerType());
	}

	@Test
	public void detectsNothingWithoutAnEngine() throws Exception {
		useModel("XCRF1003 (IXRIVAN)");
		// With no engine stub, getInstance returns null and None is saved as the barcode type.
		assertNull(ScanManager.getInstance());
		assertEquals(BarcodeModuleType.None, DeviceConfigManager.getInstance().getBarcodeType());
		assertTrue(saved().contains("None"));
		assertFalse(ScanManager.checkDevice(BarcodeModuleType.Ixrivan1D955M_1));
	}

	@Test
	public void contextReachesTheSoftwareDecoder() throws Exception {
		useModel("XCRF1003 (IXRIVAN)");
		// The display name marks a software-decoder system, so the context-taking getInstance
		// opens the 2D type, whose version is the reader library's revision.
		setDisplay("TEST.S1");
		Scanner scanner = ScanManager.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(BarcodeModuleType.Ixrivan2D4710M_1, scanner.getScannerType());
		assertEquals(com.zebra.adc.decoder.BarCodeReader.REVISION, scanner.getVersion());
	}

	@Test
	public void lastHolderReleases() throws Exception {
		se955();
		Scanner scanner = ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1);
		// Each getInstance for the same type returns the same scanner and adds a holder. Two
		// onDestroy calls are therefore needed before it powers down and sends SystemPowerDown.
		assertSame(scanner, ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1));
		scanner.setEventListener(listener);
		ScanManager.onDestroy();
		assertTrue(scanner.getParameter().isConnected());
		ScanManager.onDestroy();
		expect(EventType.SystemPowerDown);
		assertEquals("0", node(POWER_1D));

		ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1);
		ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1);
		// finish drops every holder at once, leaving the count at zero however many getInstance
		// calls came before.
		ScanManager.finish();
		assertEquals(0, ScanManager.getRefCount());
		assertEquals("0", node(POWER_1D));

		// a holder through the no-type getInstance counts too
		scanner = ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1);
		assertSame(scanner, ScanManager.getInstance());
		// One onDestroy removes only one of the two holders here, so the scanner stays connected.
		ScanManager.onDestroy();
		assertTrue(scanner.getParameter().isConnected());
	}

	@Test
	public void outermostWakeUpAndSleepCount() throws Exception {
		se955();
		Scanner scanner = ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1);
		// wakeUp and sleep nest: only the sleep that matches the outermost wakeUp disconnects, and
		// a later wakeUp reconnects.
		ScanManager.wakeUp();
		ScanManager.wakeUp();
		ScanManager.sleep();
		assertTrue(scanner.getParameter().isConnected());
		ScanManager.sleep();
		assertFalse(scanner.getParameter().isConnected());
		ScanManager.wakeUp();
		assertTrue(scanner.getParameter().isConnected());
		ScanManager.sleep();
	}

	@Test
	public void shutdownBroadcastReleasesTheScanner() throws Exception {
		se955();
		ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// The broadcast is delivered on the main looper, so the looper must be idled before the
		// effects can be checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, ScanManager.getRefCount());
		assertEquals("0", node(POWER_1D));
		// Shutdown also writes the wake lock name to wake_unlock. After that, logging is off, so a
		// new error adds no log entry.
		assertEquals(SysUtil.WAKE_LOCK_NAME, node("sys/power/wake_unlock"));
		int logged = ShadowLog.getLogs().size();
		IxrivanLog.e("after", "dropped");
		assertEquals(logged, ShadowLog.getLogs().size());
	}
}
