/*
 * The single constant's wire byte is what toInt sends, and a received byte equal to it reads back
 * as _1Sec.
 */
package com.ixrivan.lib.dev.barcode.motorola.type;

import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;

/**
 * Values of the Time Delay to Low Power Mode parameter.
 */
public enum SSITimeDelay implements SSIParamName.Value {
	_1Sec(0x11);

	private final int value;

	SSITimeDelay(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
