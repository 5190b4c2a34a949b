/*
 * The constant's wire byte is sent by toInt and matched by toValue; other bytes come back as plain
 * Integers.
 */
package com.ixrivan.lib.dev.barcode.motorola.type;

import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;

/**
 * Values of the Transmit Code ID Character parameter.
 */
public enum TransmitCodeIdCharacter implements SSIParamName.Value {
	SymbolCodeIdCharacter(0x01);

	private final int value;

	TransmitCodeIdCharacter(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
