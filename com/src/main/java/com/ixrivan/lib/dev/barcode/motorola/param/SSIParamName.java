/*
 * Describes each SSI parameter by its wire number and value type, and converts values both ways:
 * toInt turns a Java value into the wire byte, and toValue turns a received byte back.
 * SSIParamValueList uses these to write PARAM_SEND data and to read a decoder's reply. It finds
 * the parameter from the number's bytes with valueOf.
 */
package com.ixrivan.lib.dev.barcode.motorola.param;

import com.ixrivan.lib.dev.barcode.motorola.type.SSIPowerMode;
import com.ixrivan.lib.dev.barcode.motorola.type.SSITimeDelay;
import com.ixrivan.lib.dev.barcode.motorola.type.SSITriggerMode;
import com.ixrivan.lib.dev.barcode.motorola.type.ScanDataTransmissionFormat;
import com.ixrivan.lib.dev.barcode.motorola.type.TransmitCodeIdCharacter;

/**
 * SSI parameters, each with its parameter number and the type of its value. Numbers below 0xF0
 * take one byte, 0xF0-0xF7 prefix a second byte, and 0xF8 prefixes a two-byte number.
 */
public enum SSIParamName {
	PowerMode(SSIPowerMode.class, 0x80),
	TriggerMode(SSITriggerMode.class, 0x8A),
	TransmitCodeIDCharacter(TransmitCodeIdCharacter.class, 0x2D),
	DecodeDataPacketFormat(Integer.class, 0xEE),
	ScanDataTransmissionFormat(ScanDataTransmissionFormat.class, 0xEB),
	SoftwareHandshaking(Boolean.class, 0x9F),
	TransmitNoReadMessage(Boolean.class, 0x5E),
	/** In seconds; sent in tenths of a second. */
	AimDuration(Float.class, 0xED),
	DecodeEvent(Boolean.class, 0xF0, 0x00),
	AdaptiveScanning(Boolean.class, 0xF1, 0x34),
	TimeDelayToLowPowerMode(SSITimeDelay.class, 0x92),
	IlluminationPowerLevel(Integer.class, 0xF8, 0x02, 0xC1),
	Convert_EAN_8_To_EAN_13_Type(Boolean.class, 0xE0);

	/** A parameter value that is one of a set of named values. */
	public interface Value {
		int getValue();
	}

	private final Class<?> type;
	private final byte[] bytes;

	SSIParamName(Class<?> type, int... number) {
		this.type = type;
		// Each number is cut to a byte, so the array holds the parameter number exactly as sent;
		// e.g. IlluminationPowerLevel has three bytes.
		this.bytes = new byte[number.length];
		for (int i = 0; i < number.length; i++) {
			bytes[i] = (byte) number[i];
		}
	}

	/**
	 * The parameter number in SSI form.
	 */
	public byte[] toBytes() {
		// Returns a copy, so callers cannot change the stored number.
		return bytes.clone();
	}

	/**
	 * The value as the byte sent on the wire.
	 */
	int toInt(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof Float) {
			// Rounds seconds to tenths; e.g. 1.26 seconds becomes 13.
			return Math.round((Float) value * 10);
		}
		if (value instanceof Value) {
			return ((Value) value).getValue();
		}
		// Any other value must be a Number; e.g. an Integer passes through unchanged.
		return ((Number) value).intValue();
	}

	/**
	 * The wire value as this parameter's type.
	 */
	Object toValue(int value) {
		if (type == Boolean.class) {
			return value != 0;
		}
		if (type == Float.class) {
			// Inverse of the Float case in toInt; e.g. a wire value of 13 becomes 1.3 seconds.
			return value / 10f;
		}
		if (type == Integer.class) {
			return value;
		}
		// Named-value types are searched for the constant with that wire number; a number with no
		// constant comes back as a plain Integer.
		for (Object constant : type.getEnumConstants()) {
			if (((Value) constant).getValue() == value) {
				return constant;
			}
		}
		return value;
	}

	static SSIParamName valueOf(byte[] data, int offset, int length) {
		for (SSIParamName name : values()) {
			if (name.bytes.length == length) {
				boolean match = true;
				for (int i = 0; i < length; i++) {
					// Compares every byte against the data at offset; only names whose number has
					// exactly the given length can match.
					match &= name.bytes[i] == data[offset + i];
				}
				if (match) {
					return name;
				}
			}
		}
		return null;
	}
}
