/*
 * Tests the MDI3x00 module against a stub engine whose version reply decides whether the module
 * accepts it. It checks decoding with both the default and a UTF-8 character set, parameter round
 * trips, a rejected write, and that disconnect ends a blocked command. Each test builds the engine
 * before opening, and tests that open twice call ScanManager.finish in between.
 */
package com.ixrivan.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrivan.lib.dev.barcode.opticon.param.OpticonParamName;
import com.ixrivan.lib.dev.barcode.opticon.param.OpticonParamValueList;
import com.ixrivan.lib.dev.barcode.opticon.type.UKXConversion;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcAEConversion;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcALeadingZeroCDTransmission;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcE1Conversion;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcELeadingZeroCDTransmission;
import com.ixrivan.lib.dev.barcode.params.ScanMDI3x00Parameter;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;
import com.ixrivan.stubs.OpticonEngine;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OpticonModuleTest extends EngineTestSupport {

	/**
	 * Sets the model before creating the stub on /dev/ttyS3. The version text is what the stub
	 * replies, and the module checks it during detection.
	 */
	private OpticonEngine engine(String version) throws IOException {
		useModel("AT911N");
		return engine(new OpticonEngine(root, "/dev/ttyS3", version));
	}

	@Test
	public void opensOnlyAnMdi3x00() throws Exception {
		engine("MDI3100 RJ01A12");
		// An accepted reply is returned unchanged as the scanner's version.
		assertEquals("MDI3100 RJ01A12", open(BarcodeModuleType.Ixrivan2DMDI3x00).getVersion());
		ScanManager.finish();

		// A reply naming a different model is refused, so getInstance returns null.
		engine("MDL1000 RJ01A12");
		assertNull(ScanManager.getInstance(BarcodeModuleType.Ixrivan2DMDI3x00));
	}

	@Test
	public void scans() throws Exception {
		OpticonEngine engine = engine("MDI3100 RJ01A12");
		Scanner scanner = open(BarcodeModuleType.Ixrivan2DMDI3x00);
		engine.present('Q', "ORDER 7788".getBytes(StandardCharsets.US_ASCII));
		scan(scanner, "QR Code:ORDER 7788");
		engine.present('C', "036000291452".getBytes(StandardCharsets.US_ASCII));
		scan(scanner, "UPC-A:036000291452");
		// As this scan shows, the default decoding matches GB18030 bytes. After switching to
		// UTF-8, the same text has to be sent as UTF-8 bytes to come back unchanged.
		engine.present('Q', "条码".getBytes(Charset.forName("GB18030")));
		scan(scanner, "QR Code:条码");
		assertTrue(scanner.setCharSetName("UTF-8"));
		engine.present('Q', "条码".getBytes(StandardCharsets.UTF_8));
		scan(scanner, "QR Code:条码");
	}

	@Test
	public void parameters() throws Exception {
		// An MDI3200 reply is accepted as well as the MDI3100 one used elsewhere.
		OpticonEngine engine = engine("MDI3200 RJ01A12");
		ScanMDI3x00Parameter param = (ScanMDI3x00Parameter) open(BarcodeModuleType.Ixrivan2DMDI3x00).getParameter();
		OpticonParamValueList set = new OpticonParamValueList();
		set.add(OpticonParamName.UKXConversion, UKXConversion.ConversionAXEnable);
		set.add(OpticonParamName.UpcAEConversion, UpcAEConversion.TransmitAsUPCA);
		set.add(OpticonParamName.UpcALeadingZeroCDTransmission, UpcALeadingZeroCDTransmission.UpcALeadingZeroNotTransmitCD);
		set.add(OpticonParamName.UpcE1Conversion, UpcE1Conversion.EnableUpcE1);
		set.add(OpticonParamName.UpcELeadingZeroCDTransmission, UpcELeadingZeroCDTransmission.UpcELeadingZeroTransmitCD);
		assertTrue(param.setParams(set));

		// Every name is read back and compared with the list that was sent, so each value written
		// must be reported back unchanged.
		OpticonParamValueList got = param.getParams(OpticonParamName.values());
		for (OpticonParamName name : OpticonParamName.values()) {
			assertEquals(set.getValue(name), got.getValue(name));
		}

		// The stub is set up to reject the next command, and setParams must then return false.
		engine.failNext();
		assertFalse(param.setParams(set));
	}

	@Test
	public void disconnectReleasesAWaitingCommand() throws Exception {
		OpticonEngine engine = engine("MDI3100 RJ01A12");
		Scanner scanner = open(BarcodeModuleType.Ixrivan2DMDI3x00);
		ScanMDI3x00Parameter param = (ScanMDI3x00Parameter) scanner.getParameter();
		OpticonParamValueList set = new OpticonParamValueList();
		set.add(OpticonParamName.UKXConversion, UKXConversion.ConversionAXEnable);
		// The stub stops replying so setParams blocks, and whileWaiting disconnects meanwhile.
		// Here the call only has to return rather than hang, so its result is not checked.
		engine.setSilent(true);
		whileWaiting(() -> param.setParams(set), scanner::disconnect);
	}
}
