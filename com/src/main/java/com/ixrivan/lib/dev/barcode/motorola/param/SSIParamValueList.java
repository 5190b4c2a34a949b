/*
 * Collects parameter values in order, writes them as PARAM_SEND data, and reads such data back
 * from a decoder. An engine code passed to toBytes or parseParams drops the parameters that engine
 * lacks. The plain overloads pass -1, which matches neither listed engine, so they keep every
 * parameter.
 */
package com.ixrivan.lib.dev.barcode.motorola.param;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SSI parameters with their values, and their PARAM_SEND form: a beep code (0xFF, no beep)
 * followed by each parameter number and its one-byte value.
 */
public class SSIParamValueList {
	private static final int NO_BEEP = 0xFF;

	/** The SE-965HP engine codes; that engine lacks Convert_EAN_8_To_EAN_13_Type. */
	private static final int EC_SE965HP_IEC825_CLASS1 = 0xA9;
	private static final int EC_SE965HP_IEC825_CLASS2 = 0xAB;

	private final List<SSIParamValue> values = new ArrayList<SSIParamValue>();

	public SSIParamValueList() {
	}

	public SSIParamValueList(SSIParamValue[] values) {
		this.values.addAll(Arrays.asList(values));
	}

	public void add(SSIParamValue value) {
		values.add(value);
	}

	public void add(SSIParamName name, Object value) {
		values.add(new SSIParamValue(name, value));
	}

	public SSIParamValue get(int index) {
		return values.get(index);
	}

	public int getCount() {
		return values.size();
	}

	public byte[] toBytes() {
		return toBytes(-1);
	}

	/**
	 * The PARAM_SEND data for the given engine, without the parameters it lacks.
	 */
	public byte[] toBytes(int engineCode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The beep code always comes first, so an empty list still gives one byte.
		out.write(NO_BEEP);
		for (SSIParamValue value : values) {
			if (isSupported(value.getName(), engineCode)) {
				byte[] number = value.getName().toBytes();
				out.write(number, 0, number.length);
				// write(int) keeps only the low eight bits, so a value above 255 is cut to its low
				// byte.
				out.write(value.getName().toInt(value.getValue()));
			}
		}
		return out.toByteArray();
	}

	/**
	 * The values as their wire numbers, in list order.
	 */
	public int[] toInt() {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i).getName().toInt(values.get(i).getValue());
		}
		return result;
	}

	public static SSIParamValueList parseParams(byte[] data) {
		return parseParams(data, -1);
	}

	/**
	 * Reads a decoder's PARAM_SEND reply. Parameters this library does not name are skipped, and
	 * so are those the given engine lacks.
	 */
	public static SSIParamValueList parseParams(byte[] data, int engineCode) {
		SSIParamValueList list = new SSIParamValueList();
		// Starts at 1 to skip the beep byte at the front.
		int pos = 1;
		while (pos < data.length) {
			int first = data[pos] & 0xFF;
			// The first byte sets the number's length: below 0xF0 it is one byte, 0xF8 means
			// three, and other values from 0xF0 up mean two.
			int length = first < 0xF0 ? 1 : (first == 0xF8 ? 3 : 2);
			// Stops when no value byte would follow the number; e.g. with five data bytes, a
			// one-byte number at position 4 needs a value at 5 and ends the loop.
			if (pos + length >= data.length) {
				break;
			}
			SSIParamName name = SSIParamName.valueOf(data, pos, length);
			int value = data[pos + length] & 0xFF;
			if (name != null && isSupported(name, engineCode)) {
				list.add(name, name.toValue(value));
			}
			// Unknown numbers still advance by their length plus the value byte, so the parse
			// stays aligned.
			pos += length + 1;
		}
		return list;
	}

	/**
	 * A software decoder's numeric value as the parameter's type.
	 */
	public static Object parseSWParams(SSIParamName name, int value) {
		return name.toValue(value);
	}

	private static boolean isSupported(SSIParamName name, int engineCode) {
		// Only Convert_EAN_8_To_EAN_13_Type is ever filtered out, and only for the two SE-965HP
		// codes.
		return name != SSIParamName.Convert_EAN_8_To_EAN_13_Type
				|| (engineCode != EC_SE965HP_IEC825_CLASS1 && engineCode != EC_SE965HP_IEC825_CLASS2);
	}
}
