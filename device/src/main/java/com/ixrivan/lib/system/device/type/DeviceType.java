/*
 * Lists the supported hardware models, each with a numeric code and a display name. valueOf(int)
 * turns a code back into its constant.
 */
package com.ixrivan.lib.system.device.type;

public enum DeviceType {
	/**
	 * 未知设备.
	 */
	Unknown(0, "UNKNOWN"),
	
	/**
	 * AT911
	 */
	AT911(1, "AT911"),
	
	/**
	 * AT911N
	 */
	AT911N(2, "AT911N"),
	
	/**
	 * AT511
	 */
	AT511(3, "AT511"),
	
	/**
	 * AT311
	 */
	AT311(4, "AT311"),
	
	/**
	 * AT312
	 */
	AT312(5, "AT312"),
	
	/**
	 * AT911 (US)
	 */
	AT911_HILTI_US(6, "AT911(HILTI[US])"),

	/**
	 * AT911 (EU)
	 */
	AT911_HILTI_EU(7, "AT911(HILTI[EU])"),
	
	/**
	 * XCRF1003
	 */
	XCRF1003(8, "XCRF1003 (IXRIVAN)"),
	
	/**
	 * AT911N (US)
	 */
	AT911N_HILTI_US(9, "AT911N(HILTI[US])"),

	/**
	 * AT911N (EU)
	 */
	AT911N_HILTI_EU(10, "AT911N(HILTI[EU])"),

	AT870A(11, "AT870A"),

	XC2910(12, "XC2910"),

	XC2600(13, "XC2600"),
	
	XC2900(14, "XC2900(V3.0)"),
	
	XC2903(15, "XC2903(V3.0)"),
	
	XC2910_V3(16, "XC2910-A"),

	/**
	 * XC9910
	 */
	XC9910(17, "XC9910"),

	/**
	 * G6818
	 */
	G6818(18, "G6818");

	private final int mCode;
	private final String mName;

	DeviceType(int code, String name) {
		this.mCode = code;
		this.mName = name;
	}

	public int getCode() {
		return this.mCode;
	}

	/**
	 * Returns the display name, not the constant name, so XC2910_V3 prints as "XC2910-A".
	 */
	@Override
	public String toString() {
		return this.mName;
	}

	/**
	 * Scans the constants in order, so valueOf(6) gives AT911_HILTI_US and an unlisted code such
	 * as 99 gives Unknown. The built-in valueOf(String) still expects constant names, not display
	 * names.
	 */
	public static DeviceType valueOf(int code) {
		for (DeviceType item : DeviceType.values()) {
			if (item.getCode() == code) {
				return item;
			}
		}
		return Unknown;
	}
}
