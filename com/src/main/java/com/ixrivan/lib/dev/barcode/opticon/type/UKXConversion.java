/*
 * Pairs each A-to-X conversion setting with the two-byte ASCII command code sent for it and a
 * display label, and maps a received code back to its setting.
 */
package com.ixrivan.lib.dev.barcode.opticon.type;

import java.util.Arrays;

public enum UKXConversion {
	/** Conversion A -> X disable */
	ConversionAXDisable("DP".getBytes(), "Conversion A -> X disable"),
	/** Conversion A -> X enable */
	ConversionAXEnable("DQ".getBytes(),"Conversion A -> X enable");

	private byte[] bytes;
	private String name;

	private UKXConversion(byte[] bytes, String name) {
		this.bytes = bytes;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public byte[] toBytes() {
		return bytes;
	}

	/**
	 * Matches by array content, not identity, so any unknown code yields ConversionAXDisable; a
	 * null code does too.
	 */
	public static UKXConversion valueOf(byte[] code) {
		for (UKXConversion item : values()) {
			if (Arrays.equals(item.bytes, code)) {
				return item;
			}
		}
		return ConversionAXDisable;
	}
}
