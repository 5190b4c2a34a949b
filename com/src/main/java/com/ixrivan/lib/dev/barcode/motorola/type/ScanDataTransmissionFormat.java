/*
 * Data's wire byte is what toInt writes, and toValue maps the same byte back to this constant.
 */
package com.ixrivan.lib.dev.barcode.motorola.type;

import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;

/**
 * Values of the Scan Data Transmission Format parameter.
 */
public enum ScanDataTransmissionFormat implements SSIParamName.Value {
	Data(0x00);

	private final int value;

	ScanDataTransmissionFormat(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
