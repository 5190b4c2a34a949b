/*
 * Immutable pair of a parameter and its Java value; SSIParamName converts the value to and from
 * the wire.
 */
package com.ixrivan.lib.dev.barcode.motorola.param;

/**
 * One SSI parameter and its value.
 */
public class SSIParamValue {
	private final SSIParamName name;
	private final Object value;

	public SSIParamValue(SSIParamName name, Object value) {
		this.name = name;
		this.value = value;
	}

	public SSIParamName getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
