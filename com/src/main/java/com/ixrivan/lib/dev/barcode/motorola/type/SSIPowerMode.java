/*
 * Each constant carries the wire byte that SSIParamName.toInt sends and toValue matches when the
 * parameter is read back.
 */
package com.ixrivan.lib.dev.barcode.motorola.type;

import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;

/**
 * Values of the Power Mode parameter.
 */
public enum SSIPowerMode implements SSIParamName.Value {
	Continuous(0x00),
	Low(0x01);

	private final int value;

	SSIPowerMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
