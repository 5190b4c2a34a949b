/*
 * Formats bytes as uppercase hex pairs joined by spaces.
 */
package com.ixrivan.lib.util;

/**
 * Renders bytes as space separated hex pairs for the logs.
 */
public final class HexDump {

	private HexDump() {
	}

	public static String dump(byte[] data) {
		return data == null ? "" : dump(data, 0, data.length);
	}

	public static String dump(byte[] data, int offset, int length) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Clamps the range: for two bytes with offset 1 and length 5, end is min(2, 6) = 2, which
		// gives just "A5".
		int end = Math.min(data.length, offset + Math.max(length, 0));
		for (int i = Math.max(offset, 0); i < end; i++) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// Masking keeps a negative byte such as 0xA5 from printing as FFFFFFA5.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
