/*
 * Exercises the IT5x80 and N3600 scanner modules against a simulated serial engine, covering model
 * detection, label decoding, version strings, parameter get and set, and the release of a blocked
 * command on disconnect. Each test first builds a stub engine, and the revision reply it gives
 * decides which module accepts it. It then opens a Scanner through the inherited helpers, feeds
 * labels with present, and checks the decoded text with scan. An unrecognised product name makes
 * ScanManager return null. Tests that open twice call ScanManager.finish in between, releasing the
 * first scanner before the next engine is set up.
 */
package com.ixrivan.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrivan.lib.dev.barcode.ModuleIT5X80;
import com.ixrivan.lib.dev.barcode.ModuleN3600;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamName;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValue;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValueList;
import com.ixrivan.lib.dev.barcode.params.ScanIT5x80Parameter;
import com.ixrivan.lib.dev.barcode.type.RangeIntValue;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;
import com.ixrivan.stubs.HoneywellEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HoneywellModuleTest extends EngineTestSupport {
	/**
	 * Full IT5180 revision reply, with lines separated by CRLF. The reported version is cut from
	 * the colon-separated Firmware line, so the test expects the two fields after the model name
	 * joined with " : ".
	 */
	private static final String IT5180 = "Product Name: IT5180 Imager\r\nBoot Revision: BB18\r\n"
			+ "Software Part Number: 31205254-020\r\nSoftware Revision: 1.00\r\nFirmware:IT5180:4.10:2026-11";
	/**
	 * Full N3600 revision reply. As the RB0100 assertions show, its version keeps only the token
	 * after the last colon of the Software Revision line.
	 */
	private static final String N3600 = "Product Name: N3600 Engine\r\nBoot Revision: 2.00\r\n"
			+ "Serial Number: 15321B0F85\r\nSoftware Revision: N3600: RB0100";

	/**
	 * Sets the device model first, then builds a stub on /dev/ttyS3 that answers revision queries
	 * with the given text. The stub goes through the inherited engine helper, which returns it so
	 * the test can feed labels.
	 */
	private HoneywellEngine engine(String revision) throws IOException {
		useModel("AT911N");
		return engine(new HoneywellEngine(root, "/dev/ttyS3", revision));
	}

	@Test
	public void it5x80ScansWithAnIt5x00Engine() throws Exception {
		HoneywellEngine engine = engine(IT5180);
		Scanner scanner = open(BarcodeModuleType.Ixrivan2D5X80I_1);
		// The character argument is the engine's code identifier for the symbology; 'w' has to
		// come out as Data Matrix in the decoded text.
		engine.present('w', StandardCharsets.UTF_8, "LOT 2026-12");
		scan(scanner, "Data Matrix:LOT 2026-12");
		engine.present('j', StandardCharsets.UTF_8, "X1");
		scan(scanner, "Code 128:X1");
		// A composite label arrives in two parts, and the scanner joins them with no separator
		// under the composite name.
		engine.present('y', StandardCharsets.UTF_8, "0109501101530003", "10LOT7");
		scan(scanner, "EAN-UCC Composite Code:010950110153000310LOT7");
		assertEquals("4.10 : 2026-11", scanner.getVersion());

		// a suffix that ends after the terminator leaves bytes behind each label
		ScanIT5x80Parameter param = (ScanIT5x80Parameter) scanner.getParameter();
		// The value goes through the overload that takes a HoneywellParamValue. The two scans
		// after it each decode to just their own data, so leftover bytes must not spill into the
		// next label.
		assertTrue(param.setParam(new HoneywellParamValue(HoneywellParamName.AddSuffix, "990D0A032E")));
		engine.present('j', StandardCharsets.UTF_8, "X1");
		scan(scanner, "Code 128:X1");
		engine.present('j', StandardCharsets.UTF_8, "X2");
		scan(scanner, "Code 128:X2");
	}

	@Test
	public void it5x80LeavesDecodeModeWhenStoppedWithNoLabel() throws Exception {
		HoneywellEngine engine = engine(IT5180);
		Scanner scanner = open(BarcodeModuleType.Ixrivan2D5X80I_1);
		// Starting and stopping with no label presented must still leave the module able to answer
		// a query and decode the next label.
		scanner.startDecode();
		scanner.stopDecode();
		assertEquals(true, ((ScanIT5x80Parameter) scanner.getParameter()).getParam(HoneywellParamName.NoRead));
		engine.present('j', StandardCharsets.UTF_8, "X2");
		scan(scanner, "Code 128:X2");
	}

	@Test
	public void it5x80DetectsN3600AndRefusesOthers() throws Exception {
		// An N3600 reply is accepted even though the IT5x80 type was requested, and the version
		// follows the N3600 line format.
		engine(N3600);
		assertEquals("RB0100", open(BarcodeModuleType.Ixrivan2D5X80I_1).getVersion());
		ScanManager.finish();

		engine("Product Name: XR9000 Imager");
		assertNull(ScanManager.getInstance(BarcodeModuleType.Ixrivan2D5X80I_1));
		// Modules built directly with null are connected twice, to check that a repeated attempt
		// after a failure also returns false rather than throwing.
		ModuleIT5X80 it5x80 = new ModuleIT5X80(null);
		assertFalse(it5x80.connect());
		assertFalse(it5x80.connect());
		ModuleN3600 n3600 = new ModuleN3600(null);
		assertFalse(n3600.connect());
		assertFalse(n3600.connect());
	}

	@Test
	public void shortRevisionRepliesGiveAnEmptyVersion() throws Exception {
		// Only the product line is sent, so the lines the version is cut from are missing, and
		// both modules fall back to an empty version.
		engine("Product Name: IT5180 Imager");
		assertEquals("", open(BarcodeModuleType.Ixrivan2D5X80I_1).getVersion());
		ScanManager.finish();

		engine("Product Name: N3600 Engine");
		assertEquals("", open(BarcodeModuleType.Ixrivan2DN3600_1).getVersion());
	}

	@Test
	public void disconnectReleasesAWaitingCommand() throws Exception {
		HoneywellEngine engine = engine(IT5180);
		Scanner scanner = open(BarcodeModuleType.Ixrivan2D5X80I_1);
		ScanIT5x80Parameter param = (ScanIT5x80Parameter) scanner.getParameter();
		// A silent engine never answers, so setParam blocks. whileWaiting disconnects while it
		// waits, and the test expects the blocked call to end and report false.
		engine.setSilent(true);
		assertFalse(whileWaiting(() -> param.setParam(HoneywellParamName.NoRead, false), scanner::disconnect));
	}

	@Test
	public void n3600ModuleRunsEndToEnd() throws Exception {
		HoneywellEngine engine = engine(N3600);
		Scanner scanner = open(BarcodeModuleType.Ixrivan2DN3600_1);
		// The engine codes 's' and '{' must map to the names QR Code and RSS in the decoded text.
		engine.present('s', StandardCharsets.UTF_8, "N3600 QR");
		scan(scanner, "QR Code:N3600 QR");
		engine.present('{', StandardCharsets.UTF_8, "0109501101530003");
		scan(scanner, "RSS:0109501101530003");
		assertEquals("RB0100", scanner.getVersion());
	}

	@Test
	public void parameters() throws Exception {
		engine(IT5180);
		ScanIT5x80Parameter param = (ScanIT5x80Parameter) open(BarcodeModuleType.Ixrivan2D5X80I_1).getParameter();

		assertTrue(param.setParam(HoneywellParamName.NoRead, false));
		assertEquals(false, param.getParam(HoneywellParamName.NoRead));
		// Both values are sent in one setParams call, and reading them back by name checks that
		// each one was stored.
		HoneywellParamValueList set = new HoneywellParamValueList(new HoneywellParamValue[] {
				new HoneywellParamValue(HoneywellParamName.AddSuffix, "990D0A03"),
				new HoneywellParamValue(HoneywellParamName.NoRead, true) });
		assertTrue(param.setParams(set));
		HoneywellParamName[] names = { HoneywellParamName.AddSuffix, HoneywellParamName.NoRead };
		HoneywellParamValueList got = param.getParams(names);
		assertEquals("990D0A03", got.getValueAt(HoneywellParamName.AddSuffix));
		assertEquals(true, got.getValueAt(HoneywellParamName.NoRead));

		// NoRead is a boolean setting, so its range is reported as 0 to 1, and getParamRanges
		// gives the same range inside a list keyed by name.
		RangeIntValue range = param.getParamRange(HoneywellParamName.NoRead);
		assertEquals(0, range.getMin());
		assertEquals(1, range.getMax());
		assertEquals(1, ((RangeIntValue) param.getParamRanges(names).getValueAt(HoneywellParamName.NoRead)).getMax());

		assertTrue(param.setParam(HoneywellParamName.NoRead, false));
		// defaultParams has to restore NoRead to true even though it was just turned off.
		assertTrue(param.defaultParams());
		assertEquals(true, param.getParam(HoneywellParamName.NoRead));

		// Unlike the other values, "zz" is not made of hex digit pairs, and setParam is expected
		// to refuse it and return false.
		assertFalse(param.setParam(new HoneywellParamValue(HoneywellParamName.AddPrefix, "zz")));
	}
}
