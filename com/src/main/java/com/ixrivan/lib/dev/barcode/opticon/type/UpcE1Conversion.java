/*
 * Holds the UPC-E1 on/off setting as a two-byte command code plus a label, and looks up a received
 * code by its content.
 */
package com.ixrivan.lib.dev.barcode.opticon.type;

import java.util.Arrays;

public enum UpcE1Conversion {
	/** Disable UPC-E1 */
	DisableUpcE1("KP".getBytes(), "Disable UPC-E1"),
	/** Enable UPC-E1 */
	EnableUpcE1("KQ".getBytes(), "Ensable UPC-E1");

	private byte[] bytes;
	private String name;

	private UpcE1Conversion(byte[] bytes, String name) {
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
	 * Any code that matches neither entry, including null, returns DisableUpcE1.
	 */
	public static UpcE1Conversion valueOf(byte[] code) {
		for (UpcE1Conversion item : values()) {
			if (Arrays.equals(item.bytes, code)) {
				return item;
			}
		}
		return DisableUpcE1;
	}
}
