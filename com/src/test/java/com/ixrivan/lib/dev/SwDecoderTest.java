/*
 * Tests the 2D scanner type when it runs on the software decoder instead of a serial engine. It
 * covers opening through a Context, decoding labels fed in by a system property, sleep and
 * wake-up, the revision, saved parameters, and that hardware-only types are refused. Before each
 * test a display name marks the system as one that uses the software decoder. After each test the
 * label property is cleared so that no label carries over into the next test.
 */
package com.ixrivan.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ixrivan.lib.dev.barcode.params.ScanSE4710Parameter;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;
import com.zebra.adc.decoder.BarCodeReader;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SwDecoderTest extends EngineTestSupport {
	private static final SSIParamName[] AIM = { SSIParamName.AimDuration };

	private Context context;

	@Before
	public void useSoftwareDecoderSystem() {
		setDisplay("TEST.S1");
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void takeLabelAway() {
		System.clearProperty(BarCodeReader.LABEL_PROPERTY);
	}

	/**
	 * Opens the shared scanner with the context, attaches the inherited listener, and waits for
	 * DeviceConnect, so tests only start once the reader is ready.
	 */
	private Scanner open() throws InterruptedException {
		Scanner scanner = ScanManager.getInstance(BarcodeModuleType.Ixrivan2D4710M_1, context);
		scanner.setEventListener(listener);
		expect(EventType.DeviceConnect);
		return scanner;
	}

	/**
	 * Sets or clears the label property the reader returns; passing null clears it, which the
	 * scanner reports as No Read.
	 */
	private void scan(Scanner scanner, String label, String expected) throws InterruptedException {
		if (label == null) {
			System.clearProperty(BarCodeReader.LABEL_PROPERTY);
		} else {
			System.setProperty(BarCodeReader.LABEL_PROPERTY, label);
		}
		scan(scanner, expected);
	}

	@Test
	public void opensAndScans() throws Exception {
		Scanner scanner = open();
		// A label is given as a symbology code, a colon, and the data, and the scanner replaces
		// the code with its name; for example, 28 becomes QR Code.
		scan(scanner, "28:https://example.test/a1", "QR Code:https://example.test/a1");
		scan(scanner, "1:PART-42", "Code 39:PART-42");
		scan(scanner, null, "No Read:");
		// A composite label carries two codes, and its parts are separated by '|'. The scanner
		// joins the parts with no separator.
		scan(scanner, "153:81:(01)09501101530003|(10)LOT7", "Composite CC-A/B:(01)09501101530003(10)LOT7");
	}

	@Test
	public void sleepReleasesTheReaderAndWakeUpOpensAWorkingOne() throws Exception {
		Scanner scanner = open();
		ScanSE4710Parameter param = (ScanSE4710Parameter) scanner.getParameter();
		// sleep releases the reader, so the parameter object reports disconnected, and wakeUp must
		// open a new reader that decodes again.
		assertTrue(param.sleep());
		assertFalse(scanner.getParameter().isConnected());
		assertTrue(param.wakeUp());
		scan(scanner, "1:PART-42", "Code 39:PART-42");
	}

	@Test
	public void givesTheReadersRevision() throws Exception {
		assertEquals(BarCodeReader.REVISION, open().getVersion());
	}

	@Test
	public void parametersAreSavedAndReloaded() throws Exception {
		ScanSE4710Parameter param = (ScanSE4710Parameter) open().getParameter();
		SSIParamValueList set = new SSIParamValueList();
		set.add(SSIParamName.AimDuration, 5.0f);
		assertTrue(param.setParams(set));
		// setParams saves the values to swdecoder/paramValue.txt on external storage, and
		// reopening after finish reloads them from there.
		File saved = new File(Environment.getExternalStorageDirectory(), "swdecoder/paramValue.txt");
		assertTrue(saved.exists());

		ScanManager.finish();
		param = (ScanSE4710Parameter) open().getParameter();
		assertEquals(5.0f, param.getParams(AIM).get(0).getValue());

		// defaultParams restores the defaults and deletes the saved file, and
		// TransmitNoReadMessage is expected to read false afterwards.
		assertTrue(param.defaultParams());
		assertNotEquals(5.0f, param.getParams(AIM).get(0).getValue());
		assertEquals(false, param.getParams(new SSIParamName[] { SSIParamName.TransmitNoReadMessage }).get(0).getValue());
		assertFalse(saved.exists());

		SSIParamValueList refused = new SSIParamValueList();
		// An illumination level of 300 is refused, so setParams returns false.
		refused.add(SSIParamName.IlluminationPowerLevel, 300);
		assertFalse(param.setParams(refused));
	}

	@Test
	public void hardwareModulesRefuseThisSystem() {
		// On a software-decoder system, every hardware-only type returns null from getInstance.
		assertNull(ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1));
		assertNull(ScanManager.getInstance(BarcodeModuleType.Ixrivan2D5X80I_1));
		assertNull(ScanManager.getInstance(BarcodeModuleType.Ixrivan2DMDI3x00));
	}
}
