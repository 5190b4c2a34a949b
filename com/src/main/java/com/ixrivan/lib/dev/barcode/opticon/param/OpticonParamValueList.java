/*
 * Keeps one value per setting in insertion order. Adding a setting again replaces its value but
 * keeps its first position, and toBytes gives the codes in that order.
 */
package com.ixrivan.lib.dev.barcode.opticon.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Opticon settings with their values.
 */
public class OpticonParamValueList {
	private final Map<OpticonParamName, Object> values = new LinkedHashMap<OpticonParamName, Object>();

	public void add(OpticonParamName name, Object value) {
		values.put(name, value);
	}

	public Object getValue(OpticonParamName name) {
		return values.get(name);
	}

	/**
	 * The code of each value, in list order.
	 */
	public List<byte[]> toBytes() {
		List<byte[]> codes = new ArrayList<byte[]>();
		for (Object value : values.values()) {
			codes.add(OpticonParamName.toBytes(value));
		}
		return codes;
	}
}
