/*
 * Runs the system helpers against a temporary folder used as ixrivan.dev.root, so device nodes are
 * plain files. Results are checked through those files and Robolectric's captured log.
 */
package com.ixrivan.lib.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.comm.SerialPort;
import com.ixrivan.lib.util.HexDump;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SystemRulesTest {

	@Rule
	public TemporaryFolder root = new TemporaryFolder();

	@Test
	public void serialPortOpensOnlyAnExistingNode() {
		System.setProperty("ixrivan.dev.root", root.getRoot().getPath());
		SerialPort port = new SerialPort("/dev/ttyS3", 9600);
		assertFalse(port.isAvailable());
		assertFalse(port.connect());
		assertFalse(port.isConnected());
		// Proves that connect() did not create the missing node as a side effect.
		assertFalse(new File(root.getRoot(), "dev/ttyS3").exists());
	}

	@Test
	public void powerNodeFailureIsLoggedNotThrown() throws Exception {
		System.setProperty("ixrivan.dev.root", root.getRoot().getPath());
		// Fails because sys/class/barcode does not exist yet; this is the single log entry counted
		// below.
		ModuleControl.power1dBarcodeDevice(true);
		File node = new File(root.getRoot(), "sys/class/barcode/power_2d");
		node.getParentFile().mkdirs();
		ModuleControl.power2dBarcodeDevice(true);
		assertEquals("1", new String(Files.readAllBytes(node.toPath())));
		assertTrue(ShadowLog.getLogsForTag("ModuleControl").size() == 1);
	}

	@Test
	public void logFormatsOnlyWithArguments() {
		// With no arguments the message is logged verbatim, so the stray % and %s are not treated
		// as format specifiers.
		IxrivanLog.d("T", "100% [%s]");
		IxrivanLog.d("T", "value %d", 7);
		// Length 5 runs past the array, so the dump is clamped to the one byte at offset 1.
		IxrivanLog.d("T", HexDump.dump(new byte[] { 0x0d, (byte) 0xA5 }, 1, 5));
		assertEquals("100% [%s]", ShadowLog.getLogsForTag("T").get(0).msg);
		assertEquals("value 7", ShadowLog.getLogsForTag("T").get(1).msg);
		assertEquals("A5", ShadowLog.getLogsForTag("T").get(2).msg);
	}
}
