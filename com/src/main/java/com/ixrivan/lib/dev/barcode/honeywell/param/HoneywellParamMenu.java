/*
 * Turns an array of settings into one menu query string by appending a suffix to each tag, in
 * array order.
 */
package com.ixrivan.lib.dev.barcode.honeywell.param;

/**
 * Builds the menu queries: "TAG?" asks a setting's value, "TAG*" its range; several are joined
 * with ';'.
 */
public final class HoneywellParamMenu {

	private HoneywellParamMenu() {
	}

	public static String getQueryMenu(HoneywellParamName[] names, HoneywellEngineType engineType) {
		// E.g. AddPrefix and NoRead give "PREBK2?;SHWNRD?"; with "*" the same pair gives
		// "PREBK2*;SHWNRD*".
		return join(names, "?");
	}

	public static String getRangeMenu(HoneywellParamName[] names, HoneywellEngineType engineType) {
		return join(names, "*");
	}

	private static String join(HoneywellParamName[] names, String query) {
		StringBuilder sb = new StringBuilder();
		for (HoneywellParamName name : names) {
			// The separator goes only between entries, so an empty array gives an empty string.
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(name.getTag()).append(query);
		}
		return sb.toString();
	}
}
