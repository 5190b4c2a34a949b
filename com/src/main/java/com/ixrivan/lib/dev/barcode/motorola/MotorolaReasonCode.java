/*
 * Holds each reason's byte for building or checking a NAK; there is no lookup from a byte.
 */
package com.ixrivan.lib.dev.barcode.motorola;

/**
 * The reason byte of an SSI NAK.
 */
public enum MotorolaReasonCode {
	Resend(0x01),
	BadContext(0x02),
	Denied(0x06);

	private final byte reasonCode;

	MotorolaReasonCode(int reasonCode) {
		this.reasonCode = (byte) reasonCode;
	}

	public byte getReasonCode() {
		return reasonCode;
	}
}
