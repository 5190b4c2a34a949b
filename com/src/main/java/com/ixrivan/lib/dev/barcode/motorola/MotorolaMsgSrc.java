/*
 * Maps the message source byte to its sender and back. Both codes are below 0x80, so the signed
 * comparison needs no masking.
 */
package com.ixrivan.lib.dev.barcode.motorola;

/**
 * The message source byte of an SSI packet; null from valueOf for any other byte.
 */
public enum MotorolaMsgSrc {
	Decoder(0x00),
	Host(0x04);

	private final byte code;

	MotorolaMsgSrc(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}

	public static MotorolaMsgSrc valueOf(byte code) {
		for (MotorolaMsgSrc src : values()) {
			if (src.code == code) {
				return src;
			}
		}
		return null;
	}
}
