/*
 * Holds settings in insertion order and turns them into one menu command. It checks the engine's
 * echo of that command and parses query replies back into a list. Command and reply line up part
 * by part, so validate relies on the same count and order that getCommand produced.
 */
package com.ixrivan.lib.dev.barcode.honeywell.param;

import com.ixrivan.lib.dev.barcode.type.RangeIntValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Menu settings with their values. A menu command joins them with ';'; the engine echoes each
 * with ACK (accepted), ENQ (unknown tag) or NAK (bad value) after it.
 */
public class HoneywellParamValueList {
	/**
	 * Last character of an accepted part in a reply.
	 */
	private static final char ACK = 0x06;

	private final List<HoneywellParamValue> values = new ArrayList<HoneywellParamValue>();

	public HoneywellParamValueList() {
	}

	public HoneywellParamValueList(HoneywellParamValue value) {
		values.add(value);
	}

	public HoneywellParamValueList(HoneywellParamValue[] values) {
		this.values.addAll(Arrays.asList(values));
	}

	public void add(HoneywellParamName name) {
		values.add(new HoneywellParamValue(name));
	}

	/**
	 * The value of the named setting; null when the list does not hold it.
	 */
	public Object getValueAt(HoneywellParamName name) {
		for (HoneywellParamValue value : values) {
			// Compares by identity and returns the first match, so a duplicated name yields the
			// earlier value.
			if (value.getName() == name) {
				return value.getValue();
			}
		}
		return null;
	}

	public String getCommand(HoneywellEngineType engineType) {
		StringBuilder sb = new StringBuilder();
		for (HoneywellParamValue value : values) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			// Each part is the tag followed directly by the formatted value; e.g. AddPrefix with
			// "X" and NoRead with true give "PREBK2X;SHWNRD1".
			sb.append(value.getName().getTag()).append(value.getName().format(value.getValue()));
		}
		return sb.toString();
	}

	/**
	 * True when the engine accepted every setting of this list.
	 */
	public boolean validate(String reply, HoneywellEngineType engineType) {
		String[] parts = reply.split(";");
		// A reply with more or fewer parts than the settings sent fails at once, whatever their
		// endings; e.g. two settings need exactly two parts.
		if (parts.length != values.size()) {
			return false;
		}
		for (String part : parts) {
			// A part ending in ENQ, NAK or anything else fails the whole list; an empty part fails
			// too.
			if (part.isEmpty() || part.charAt(part.length() - 1) != ACK) {
				return false;
			}
		}
		return true;
	}

	public static HoneywellParamValueList parseParams(String reply, HoneywellEngineType engineType) {
		return parseParams(reply, true, engineType);
	}

	/**
	 * Reads the accepted answers of a query: values, or ranges ("min-max") when isValue is false.
	 */
	public static HoneywellParamValueList parseParams(String reply, boolean isValue, HoneywellEngineType engineType) {
		HoneywellParamValueList list = new HoneywellParamValueList();
		for (String part : reply.split(";")) {
			HoneywellParamName name = HoneywellParamName.fromReply(part);
			// Unknown tags and parts not ending in ACK are dropped rather than failing the parse,
			// so the list may be shorter than the query.
			if (name == null || part.charAt(part.length() - 1) != ACK) {
				continue;
			}
			// Strips the tag in front and the ACK at the end; e.g. "SHWNRD1" followed by ACK
			// leaves "1", which NoRead parses as true.
			String text = part.substring(name.getTag().length(), part.length() - 1);
			list.values.add(new HoneywellParamValue(name, isValue ? name.parse(text) : RangeIntValue.parse(text)));
		}
		return list;
	}
}
