/*
 * Only SystemPowerUp is recognized; Unknown's -1 never equals a masked byte, so it serves only as
 * the fallback.
 */
package com.ixrivan.lib.dev.barcode.motorola.type;

/**
 * The event byte of an SSI EVENT packet; Unknown for any other byte.
 */
public enum SSIEventType {
	Unknown(-1),
	SystemPowerUp(0x0A);

	private final int code;

	SSIEventType(int code) {
		this.code = code;
	}

	public static SSIEventType valueOf(byte code) {
		for (SSIEventType type : values()) {
			if (type.code == (code & 0xFF)) {
				return type;
			}
		}
		return Unknown;
	}
}
