/*
 * Maps the UPC-E output choice, sent as is or expanded to UPC-A, to its two-byte command code and
 * label, and decodes a received code back into that choice.
 */
package com.ixrivan.lib.dev.barcode.opticon.type;

import java.util.Arrays;

public enum UpcAEConversion {
	/** Transmit UPC-E */
	TransmitUPCE("6Q".getBytes(), "Transmit UPC-E"),
	/** Transmit as UPC-A */
	TransmitAsUPCA("6P".getBytes(), "Transmit as UPC-A");

	private byte[] bytes;
	private String name;

	private UpcAEConversion(byte[] bytes, String name) {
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
	 * Codes that match neither entry, including null, fall back to TransmitUPCE.
	 */
	public static UpcAEConversion valueOf(byte[] code) {
		for (UpcAEConversion item : values()) {
			if (Arrays.equals(item.bytes, code)) {
				return item;
			}
		}
		return TransmitUPCE;
	}
}
