/*
 * The result constants and PARAM_REQUEST hold empty codes, so only the last three have bytes to
 * send. The codes are encoded once with the platform charset.
 */
package com.ixrivan.lib.dev.barcode.opticon;

/**
 * Opticon commands, sent framed as ESC + bytes + CR, and the results that never travel on the
 * wire. toBytes() hands out the same array every call.
 */
public enum OpticonCommand {
	UNKNOWN(""),
	RECV_ACK(""),
	RECV_NAK(""),
	TIME_OUT(""),
	PARAM_REQUEST(""),
	TRANSMIT_SW_VERSION("Z1"),
	START_DECODE("Z"),
	STOP_DECODE("Y");

	private final byte[] bytes;

	OpticonCommand(String code) {
		this.bytes = code.getBytes();
	}

	public byte[] toBytes() {
		return bytes;
	}
}
