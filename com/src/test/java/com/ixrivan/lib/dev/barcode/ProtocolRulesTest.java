package com.ixrivan.lib.dev.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellEngineType;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamMenu;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamName;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValue;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValueList;
import com.ixrivan.lib.dev.barcode.honeywell.type.Barcode2dType;
import com.ixrivan.lib.dev.barcode.motorola.MotorolaCommand;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValue;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIPowerMode;
import com.ixrivan.lib.dev.barcode.opticon.type.OpticonBarcodeType;
import com.ixrivan.lib.dev.barcode.type.RangeIntValue;

import org.junit.Test;

public class ProtocolRulesTest {
	private static final int SE965HP = 0xA9;
	private static final HoneywellEngineType IT5X00 = HoneywellEngineType.IT5x00;

	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void ssiParameterBytesAndParsing() {
		SSIParamValueList list = new SSIParamValueList(new SSIParamValue[] {
				new SSIParamValue(SSIParamName.PowerMode, SSIPowerMode.Low),
				new SSIParamValue(SSIParamName.AimDuration, 25.5f),
				new SSIParamValue(SSIParamName.DecodeEvent, true),
				new SSIParamValue(SSIParamName.IlluminationPowerLevel, 9),
				new SSIParamValue(SSIParamName.Convert_EAN_8_To_EAN_13_Type, true) });
		byte[] all = bytes(0xFF, 0x80, 1, 0xED, 255, 0xF0, 0x00, 1, 0xF8, 0x02, 0xC1, 9, 0xE0, 1);
		assertArrayEquals(all, list.toBytes());
		assertArrayEquals(bytes(0xFF, 0x80, 1, 0xED, 255, 0xF0, 0x00, 1, 0xF8, 0x02, 0xC1, 9), list.toBytes(SE965HP));
		assertArrayEquals(new int[] { 1, 255, 1, 9, 1 }, list.toInt());

		SSIParamValueList parsed = SSIParamValueList.parseParams(all);
		assertEquals(5, parsed.getCount());
		assertEquals(SSIPowerMode.Low, parsed.get(0).getValue());
		assertEquals(25.5f, parsed.get(1).getValue());
		assertEquals(true, parsed.get(2).getValue());
		assertEquals(SSIParamName.IlluminationPowerLevel, parsed.get(3).getName());
		assertEquals(9, parsed.get(3).getValue());
		assertEquals(4, SSIParamValueList.parseParams(all, SE965HP).getCount());

		// an unknown parameter is skipped whatever its number's length; a cut-off pair ends the reply
		SSIParamValueList unknown = SSIParamValueList.parseParams(bytes(0xFF, 0xF1, 0x99, 3, 0x80, 0, 0xED));
		assertEquals(1, unknown.getCount());
		assertEquals(SSIPowerMode.Continuous, unknown.get(0).getValue());
		assertEquals(false, SSIParamValueList.parseSWParams(SSIParamName.SoftwareHandshaking, 0));
	}

	@Test
	public void honeywellCommandsAndReplies() {
		HoneywellParamValueList list = new HoneywellParamValueList(new HoneywellParamValue[] {
				new HoneywellParamValue(HoneywellParamName.ClearAllDataFormat),
				new HoneywellParamValue(HoneywellParamName.AddPrefix, "995C80"),
				new HoneywellParamValue(HoneywellParamName.NoRead, true) });
		assertEquals("DFMCA3;PREBK2995C80;SHWNRD1", list.getCommand(IT5X00));
		assertTrue(list.validate("DFMCA3\u0006;PREBK2995C80\u0006;SHWNRD1\u0006", IT5X00));
		assertFalse(list.validate("DFMCA3\u0006;PREBK2995C80\u0015;SHWNRD1\u0006", IT5X00));
		assertFalse(list.validate("DFMCA3\u0006;PREBK2995C80\u0006", IT5X00));

		HoneywellParamName[] names = { HoneywellParamName.AddSuffix, HoneywellParamName.NoRead };
		assertEquals("SUFBK2?;SHWNRD?", HoneywellParamMenu.getQueryMenu(names, IT5X00));
		assertEquals("SUFBK2*;SHWNRD*", HoneywellParamMenu.getRangeMenu(names, IT5X00));

		HoneywellParamValueList values = HoneywellParamValueList.parseParams("SUFBK2990D0A03\u0006;SHWNRD0\u0006", IT5X00);
		assertEquals("990D0A03", values.getValueAt(HoneywellParamName.AddSuffix));
		assertEquals(false, values.getValueAt(HoneywellParamName.NoRead));
		assertEquals(null, HoneywellParamValueList.parseParams("SHWNRD\u0005", IT5X00).getValueAt(HoneywellParamName.NoRead));
		RangeIntValue range = (RangeIntValue) HoneywellParamValueList.parseParams("SHWNRD0-1\u0006", false, IT5X00)
				.getValueAt(HoneywellParamName.NoRead);
		assertEquals(1, range.getMax());
	}

	@Test
	public void codeTypeLookups() {
		assertEquals(SSIBarcodeType.MultipacketFormat, SSIBarcodeType.valueOf((byte) 0x99));
		assertEquals(SSIBarcodeType.HanXin, SSIBarcodeType.valueOf((byte) 0xB7));
		assertEquals(SSIBarcodeType.Unknown, SSIBarcodeType.valueOf((byte) 0xFE));
		assertEquals(MotorolaCommand.ACK, MotorolaCommand.valueOf((byte) 0xD0));
		assertEquals(MotorolaCommand.UNKNOWN, MotorolaCommand.valueOf((byte) 0xFF));
		assertEquals(Barcode2dType.DataMatrix, Barcode2dType.valueOf('w'));
		assertEquals(Barcode2dType.EAN13, Barcode2dType.valueOf('d'));
		assertEquals(Barcode2dType.Unknown, Barcode2dType.valueOf('~'));
		assertEquals(OpticonBarcodeType.QRCode, OpticonBarcodeType.valueOf((byte) 'Q'));
		assertEquals(OpticonBarcodeType.Unknown, OpticonBarcodeType.valueOf((byte) 0));
	}
}
