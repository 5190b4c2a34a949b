/*
 * Immutable pair of a setting and its value. The one-argument constructor leaves the value null,
 * which the name formats as nothing after the tag.
 */
package com.ixrivan.lib.dev.barcode.honeywell.param;

/**
 * One menu setting and its value (none for a plain command).
 */
public class HoneywellParamValue {
	private final HoneywellParamName name;
	private final Object value;

	public HoneywellParamValue(HoneywellParamName name) {
		this(name, null);
	}

	public HoneywellParamValue(HoneywellParamName name, Object value) {
		this.name = name;
		this.value = value;
	}

	public HoneywellParamName getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
