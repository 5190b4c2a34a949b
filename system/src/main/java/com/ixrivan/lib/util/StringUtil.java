/*
 * Copies a string for logging, replacing each control character with its code in angle brackets.
 */
package com.ixrivan.lib.util;

/**
 * Renders a string for the logs, control characters shown as their hex code.
 */
public final class StringUtil {

	private StringUtil() {
	}

	public static String dump(String data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : data.toCharArray()) {
			// Covers the C0 controls and DEL, so a carriage return becomes <0D>.
			if (c < 0x20 || c == 0x7F) {
				sb.append(String.format("<%02X>", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
