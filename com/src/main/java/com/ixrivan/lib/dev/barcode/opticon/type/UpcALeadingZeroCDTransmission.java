package com.ixrivan.lib.dev.barcode.opticon.type;

import java.util.Arrays;

/**
 * Each constant sets leading zero and check digit transmission together, so one code covers both
 * settings.
 */
public enum UpcALeadingZeroCDTransmission {
	/** UPC-A, No leading zero, transmit CD */
	UpcANoLeadingZeroTransmitCD("E3".getBytes(), "UPC-A, No leading zero, transmit CD"),
	/** UPC-A, No leading zero, not transmit CD */
	UpcANoLeadingZeroNotTransmitCD("E5".getBytes(), "UPC-A, No leading zero, not transmit CD"),
	/** UPC-A, Leading zero, transmit CD */
	UpcALeadingZeroTransmitCD("E2".getBytes(), "UPC-A, Leading zero, transmit CD"),
	/** UPC-A, Leading zero, not transmit CD */
	UpcALeadingZeroNotTransmitCD("E4".getBytes(), "UPC-A, Leading zero, not transmit CD");

	private byte[] bytes;
	private String name;

	private UpcALeadingZeroCDTransmission(byte[] bytes, String name) {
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
	 * Unmatched, empty or null input returns UpcANoLeadingZeroTransmitCD instead of throwing, so
	 * callers cannot tell an unknown code from that setting.
	 */
	public static UpcALeadingZeroCDTransmission valueOf(byte[] code) {
		for (UpcALeadingZeroCDTransmission item : values()) {
			if (Arrays.equals(item.bytes, code)) {
				return item;
			}
		}
		return UpcANoLeadingZeroTransmitCD;
	}
}
