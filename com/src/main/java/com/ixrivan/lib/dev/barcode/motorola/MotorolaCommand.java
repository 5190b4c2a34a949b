/*
 * Maps each SSI opcode to and from its byte. The sentinels share -1, which no unsigned byte from 0
 * to 255 can equal, so valueOf never returns one of them except UNKNOWN as its fallback.
 */
package com.ixrivan.lib.dev.barcode.motorola;

/**
 * SSI opcodes. UNKNOWN, TIMEOUT, INVALID_CHECKSUM and INVALID_SOURCE_MESSAGE are results that
 * never travel on the wire.
 */
public enum MotorolaCommand {
	ACK(0xD0),
	NAK(0xD1),
	AIM_OFF(0xC4),
	AIM_ON(0xC5),
	BEEP(0xE6),
	LED_OFF(0xE8),
	LED_ON(0xE7),
	PARAM_DEFAULTS(0xC8),
	PARAM_REQUEST(0xC7),
	PARAM_SEND(0xC6),
	REQUEST_REVISION(0xA3),
	REPLY_REVISION(0xA4),
	SCAN_DISABLE(0xEA),
	SCAN_ENABLE(0xE9),
	SLEEP(0xEB),
	START_DECODE(0xE4),
	STOP_DECODE(0xE5),
	DECODE_DATA(0xF3),
	EVENT(0xF6),
	UNKNOWN(-1),
	TIMEOUT(-1),
	INVALID_CHECKSUM(-1),
	INVALID_SOURCE_MESSAGE(-1);

	private final int code;

	MotorolaCommand(int code) {
		this.code = code;
	}

	public byte getCode() {
		// Narrows to a signed byte, so e.g. 0xD0 comes back as -48.
		return (byte) code;
	}

	public static MotorolaCommand valueOf(byte code) {
		for (MotorolaCommand cmd : values()) {
			// Masking reads the received byte as unsigned, so a byte of -48 matches ACK's 0xD0.
			if (cmd.code == (code & 0xFF)) {
				return cmd;
			}
		}
		return UNKNOWN;
	}
}
