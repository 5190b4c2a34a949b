/*
 * Each setting pairs its menu tag with a value type. The list classes use format to write values,
 * and fromReply and parse to read them back from a reply.
 */
package com.ixrivan.lib.dev.barcode.honeywell.param;

/**
 * Menu settings by their six-character tag (tag and subtag) and the type of their value; null
 * for a command that takes none.
 */
public enum HoneywellParamName {
	ClearAllDataFormat("DFMCA3", null),
	AddPrefix("PREBK2", String.class),
	AddSuffix("SUFBK2", String.class),
	NoRead("SHWNRD", Boolean.class),
	EnterDataFormat("DFMBK3", String.class),
	Default("DEFALT", null),
	Revision("REVINF", null);

	private final String tag;
	private final Class<?> type;

	HoneywellParamName(String tag, Class<?> type) {
		this.tag = tag;
		this.type = type;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The value as the menu command writes it.
	 */
	String format(Object value) {
		if (value instanceof Boolean) {
			// Booleans go out as "1" or "0"; a missing value becomes empty, so e.g. Default writes
			// just its tag.
			return ((Boolean) value) ? "1" : "0";
		}
		return value == null ? "" : value.toString();
	}

	/**
	 * A reply's value text as this setting's type.
	 */
	Object parse(String value) {
		if (type == Boolean.class) {
			// Anything but exactly "1", including "0" or empty text, reads as false.
			return "1".equals(value);
		}
		return value;
	}

	static HoneywellParamName fromReply(String reply) {
		for (HoneywellParamName name : values()) {
			// Matches by prefix in declaration order, so a part starting "SHWNRD" maps to NoRead;
			// an unknown tag gives null.
			if (reply.startsWith(name.tag)) {
				return name;
			}
		}
		return null;
	}
}
