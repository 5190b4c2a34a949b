package com.ixrivan.lib.dev.barcode.opticon.type;

import java.util.Arrays;

/**
 * Each constant sets leading zero and check digit transmission together, so one code covers both
 * settings.
 */
public enum UpcELeadingZeroCDTransmission {
	/** UPC-E, No leading zero, transmit CD */
	UpcENoLeadingZeroTransmitCD("E7".getBytes(), "UPC-E, No leading zero, transmit CD"),
	/** UPC-E, No leading zero, not transmit CD */
	UpcENoLeadingZeroNotTransmitCD("E9".getBytes(), "UPC-E, No leading zero, not transmit CD"),
	/** UPC-E, Leading zero, transmit CD */
	UpcELeadingZeroTransmitCD("E6".getBytes(), "UPC-E, Leading zero, transmit CD"),
	/** UPC-E, Leading zero, not transmit CD */
	UpcELeadingZeroNotTransmitCD("E8".getBytes(), "UPC-E, Leading zero, not transmit CD");

	private byte[] bytes;
	private String name;

	private UpcELeadingZeroCDTransmission(byte[] bytes, String name) {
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
	 * Unmatched, empty or null input returns UpcENoLeadingZeroTransmitCD instead of throwing, so
	 * callers cannot tell an unknown code from that setting.
	 */
	public static UpcELeadingZeroCDTransmission valueOf(byte[] code) {
		for (UpcELeadingZeroCDTransmission item : values()) {
			if (Arrays.equals(item.bytes, code)) {
				return item;
			}
		}
		return UpcENoLeadingZeroTransmitCD;
	}
}
