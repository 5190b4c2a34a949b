package com.ixrivan.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrivan.lib.dev.barcode.ModuleSE955;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ixrivan.lib.dev.barcode.params.ScanSE4710Parameter;
import com.ixrivan.lib.dev.barcode.params.ScanSE955Parameter;
import com.ixrivan.lib.dev.barcode.protocol.ProtocolMotorola;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.system.device.type.BarcodeModuleType;
import com.ixrivan.stubs.SsiEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SsiModuleTest extends EngineTestSupport {
	private static final int AIM_ON = 0xC5;
	private static final int PARAM_SEND = 0xC6;

	private SsiEngine se955(int engineCode) throws IOException {
		useModel("AT911N");
		byte[] revision = { 'S', 'W', '1', ' ', 'B', 'D', ' ', (byte) engineCode, ' ' };
		return engine(new SsiEngine(root, "/dev/ttyS3", revision));
	}

	private SsiEngine se4710(int engineCode) throws IOException {
		useModel("AT311");
		byte[] revision = { 'R', '1', ' ', 'B', '1', ' ', 7, ' ', 'F', '4', ' ', (byte) engineCode };
		return engine(new SsiEngine(root, "/dev/ttyMT1", revision));
	}

	@Test
	public void se955OpensOnlyAnSe955ClassEngine() throws Exception {
		SsiEngine engine = se955(0x98);
		open(BarcodeModuleType.Ixrivan1D955M_1);
		assertEquals("1", node("sys/class/barcode/power_1d"));
		assertTrue(engine.getReceived().stream().anyMatch(p -> p[0] == PARAM_SEND));
		ScanManager.finish();

		se955(0x42);
		assertNull(ScanManager.getInstance(BarcodeModuleType.Ixrivan1D955M_1));
		ModuleSE955 module = new ModuleSE955(null);
		assertFalse(module.connect());
		assertFalse(module.connect());
	}

	@Test
	public void se955Scans() throws Exception {
		SsiEngine engine = se955(0x99);
		Scanner scanner = open(BarcodeModuleType.Ixrivan1D955M_1);

		engine.present(0x03, "D", "ABC-123", StandardCharsets.US_ASCII);
		scan(scanner, "Code 128:ABC-123");
		engine.present(0x0B, "A", "4901234567894", StandardCharsets.US_ASCII);
		scan(scanner, "EAN-13:4901234567894");
		engine.presentNothing();
		scan(scanner, "No Read:");

		StringBuilder longLabel = new StringBuilder();
		for (int i = 0; i < 50; i++) {
			longLabel.append("PART-").append(i).append(';');
		}
		engine.present(0x03, "D", longLabel.toString(), StandardCharsets.US_ASCII);
		scan(scanner, "Code 128:" + longLabel);

		assertTrue(scanner.setCharSetName("UTF-8"));
		engine.present(0x03, "D", "Größe-№5", StandardCharsets.UTF_8);
		scan(scanner, "Code 128:Größe-№5");
	}

	@Test
	public void se955GivesItsRevision() throws Exception {
		se955(0x98);
		assertEquals("SW1-BD152", open(BarcodeModuleType.Ixrivan1D955M_1).getVersion());
	}

	@Test
	public void se955Parameters() throws Exception {
		se955(0x98);
		ScanSE955Parameter param = (ScanSE955Parameter) open(BarcodeModuleType.Ixrivan1D955M_1).getParameter();
		SSIParamName[] names = { SSIParamName.AimDuration, SSIParamName.Convert_EAN_8_To_EAN_13_Type };

		SSIParamValueList set = new SSIParamValueList();
		set.add(SSIParamName.AimDuration, 5.0f);
		set.add(SSIParamName.Convert_EAN_8_To_EAN_13_Type, true);
		assertTrue(param.setParams(set));
		SSIParamValueList got = param.getParams(names);
		assertEquals(2, got.getCount());
		assertEquals(5.0f, got.get(0).getValue());
		assertEquals(true, got.get(1).getValue());

		assertTrue(param.defaultParams());
		got = param.getParams(names);
		assertEquals(1, got.getCount());
		assertEquals(25.5f, got.get(0).getValue());

		assertTrue(param.controlAim(true));
		assertTrue(param.controlAim(false));
		assertTrue(param.controlLed(true));
		assertTrue(param.controlLed(false));
		assertTrue(param.enableScan(false));
		assertTrue(param.enableScan(true));
		assertTrue(param.sleep());
		assertTrue(param.wakeUp());
	}

	@Test
	public void se4710HardwareOpensScansAndConfigures() throws Exception {
		SsiEngine engine = se4710(0x5B);
		Scanner scanner = open(BarcodeModuleType.Ixrivan2D4710M_1);
		assertEquals("1", node("sys/class/barcode/power_2d"));
		assertEquals("R1-B17", scanner.getVersion());

		engine.present(0x1C, "P01", "https://example.test/q", StandardCharsets.US_ASCII);
		scan(scanner, "QR Code:https://example.test/q");
		engine.present(0x01, "B", "PART-42", StandardCharsets.US_ASCII);
		scan(scanner, "Code 39:PART-42");
		String parts = "\u0051\u0002" + "]e\u0011\u0000" + "0109501101530003" + "]e\u0007\u0000" + "10LOT9";
		engine.present(0x99, "", parts, StandardCharsets.ISO_8859_1);
		scan(scanner, "Composite CC-A/B:010950110153000310LOT9");

		ScanSE4710Parameter param = (ScanSE4710Parameter) scanner.getParameter();
		SSIParamValueList set = new SSIParamValueList();
		set.add(SSIParamName.IlluminationPowerLevel, 7);
		assertTrue(param.setParams(set));
		assertEquals(7, param.getParams(new SSIParamName[] { SSIParamName.IlluminationPowerLevel }).get(0).getValue());
		assertTrue(param.controlLed(true));
		ScanManager.finish();

		se4710(0x42);
		assertNull(ScanManager.getInstance(BarcodeModuleType.Ixrivan2D4710M_1));
	}

	@Test
	public void se4710KeepsItsReplyTimeoutAfterARefusedEngine() throws Exception {
		SsiEngine refused = se4710(0x42);
		Scanner scanner = new Scanner(BarcodeModuleType.Ixrivan2D4710M_1);
		assertFalse(scanner.connect());
		refused.close();
		se4710(0x5B);
		assertTrue(scanner.connect());
		ProtocolMotorola protocol = ReflectionHelpers.getField(
				ReflectionHelpers.getField(scanner.getParameter(), "deviceHWDecoder"), "mProtocol");
		assertEquals(3000, protocol.getTimeout());
		scanner.destroy();
	}

	@Test
	public void decodeDataAndDisconnectReleaseAWaitingCommand() throws Exception {
		SsiEngine engine = se955(0x98);
		Scanner scanner = open(BarcodeModuleType.Ixrivan1D955M_1);
		ScanSE955Parameter param = (ScanSE955Parameter) scanner.getParameter();
		engine.present(0x03, "D", "LOT-6", StandardCharsets.US_ASCII);
		engine.setSilent(true);
		assertTrue(whileWaiting(() -> param.controlAim(true), () -> {
			engine.setSilent(false);
			engine.pullTrigger();
		}));
		expect("Code 128:LOT-6");

		engine.setSilent(true);
		whileWaiting(() -> param.controlAim(false), scanner::disconnect);
	}

	@Test
	public void closePowersDown() throws Exception {
		se955(0x98);
		Scanner scanner = open(BarcodeModuleType.Ixrivan1D955M_1);
		Thread watcher = ReflectionHelpers.getField(
				ReflectionHelpers.getField(ReflectionHelpers.getField(scanner.getParameter(), "device"), "m_protocol"),
				"mWatcher");
		scanner.startDecode();
		ScanManager.onDestroy();
		expect(EventType.SystemPowerDown);
		assertEquals("0", node("sys/class/barcode/power_1d"));
		assertFalse(scanner.isDecoding());
		assertEquals(0, ScanManager.getRefCount());
		watcher.join(2000);
		assertFalse(watcher.isAlive());
	}

	@Test
	public void ssiResendsAfterBadChecksumWrongSourceAndNak() throws Exception {
		SsiEngine engine = se955(0x98);
		ScanSE955Parameter param = (ScanSE955Parameter) open(BarcodeModuleType.Ixrivan1D955M_1).getParameter();
		for (SsiEngine.Fault fault : SsiEngine.Fault.values()) {
			int before = engine.getReceived().size();
			engine.failNext(fault);
			assertTrue(param.controlAim(true));
			List<int[]> received = engine.getReceived().subList(before, engine.getReceived().size());
			assertEquals(2, received.size());
			assertEquals(AIM_ON, received.get(1)[0]);
			assertEquals(fault == SsiEngine.Fault.NAK ? 9 : 8, received.get(1)[1]);
		}
	}
}
