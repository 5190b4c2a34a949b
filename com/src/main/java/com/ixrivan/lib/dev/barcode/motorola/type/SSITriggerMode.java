/*
 * Host's wire byte is sent by toInt; any other received byte reads back as a plain Integer.
 */
package com.ixrivan.lib.dev.barcode.motorola.type;

import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;

/**
 * Values of the Trigger Mode parameter.
 */
public enum SSITriggerMode implements SSIParamName.Value {
	Host(0x08);

	private final int value;

	SSITriggerMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
