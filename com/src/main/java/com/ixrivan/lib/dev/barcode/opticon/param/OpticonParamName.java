/*
 * Ties each Opticon setting to the value enum of the same simple name. The query is '?' plus the
 * code of one of that enum's constants, valueOf maps the answered code to a constant, and toBytes
 * gives the code that sets a value. Inside the enum body a constant's simple name hides the
 * imported type of the same name. The constructor arguments and valueOf therefore spell the type
 * out in full, while the instanceof checks in toBytes can use the imports.
 */
package com.ixrivan.lib.dev.barcode.opticon.param;

import com.ixrivan.lib.dev.barcode.opticon.type.UKXConversion;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcAEConversion;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcALeadingZeroCDTransmission;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcE1Conversion;
import com.ixrivan.lib.dev.barcode.opticon.type.UpcELeadingZeroCDTransmission;

/**
 * The Opticon settings the library reads and writes. A setting is asked for with '?' and one of
 * its codes; the engine answers with the code in force.
 */
public enum OpticonParamName {
	UKXConversion(com.ixrivan.lib.dev.barcode.opticon.type.UKXConversion.ConversionAXDisable.toBytes()),
	UpcAEConversion(com.ixrivan.lib.dev.barcode.opticon.type.UpcAEConversion.TransmitUPCE.toBytes()),
	UpcALeadingZeroCDTransmission(
			com.ixrivan.lib.dev.barcode.opticon.type.UpcALeadingZeroCDTransmission.UpcANoLeadingZeroTransmitCD.toBytes()),
	UpcE1Conversion(com.ixrivan.lib.dev.barcode.opticon.type.UpcE1Conversion.DisableUpcE1.toBytes()),
	UpcELeadingZeroCDTransmission(
			com.ixrivan.lib.dev.barcode.opticon.type.UpcELeadingZeroCDTransmission.UpcENoLeadingZeroTransmitCD.toBytes());

	private final byte[] query;

	OpticonParamName(byte[] code) {
		query = new byte[code.length + 1];
		// The query is one byte longer than the code: '?' first, then the code bytes unchanged.
		query[0] = '?';
		System.arraycopy(code, 0, query, 1, code.length);
	}

	public byte[] getQuery() {
		return query;
	}

	/**
	 * The setting's value for the code the engine answered.
	 */
	public Object valueOf(byte[] code) {
		// Switches on this setting, so the answer bytes are read by the enum belonging to it; the
		// last setting takes the default branch.
		switch (this) {
		case UKXConversion:
			return com.ixrivan.lib.dev.barcode.opticon.type.UKXConversion.valueOf(code);
		case UpcAEConversion:
			return com.ixrivan.lib.dev.barcode.opticon.type.UpcAEConversion.valueOf(code);
		case UpcALeadingZeroCDTransmission:
			return com.ixrivan.lib.dev.barcode.opticon.type.UpcALeadingZeroCDTransmission.valueOf(code);
		case UpcE1Conversion:
			return com.ixrivan.lib.dev.barcode.opticon.type.UpcE1Conversion.valueOf(code);
		default:
			return com.ixrivan.lib.dev.barcode.opticon.type.UpcELeadingZeroCDTransmission.valueOf(code);
		}
	}

	/**
	 * The code that sets the value.
	 */
	static byte[] toBytes(Object value) {
		// Dispatches on the value's runtime type; anything that is none of the first four is cast
		// to UpcELeadingZeroCDTransmission.
		if (value instanceof UKXConversion) {
			return ((UKXConversion) value).toBytes();
		}
		if (value instanceof UpcAEConversion) {
			return ((UpcAEConversion) value).toBytes();
		}
		if (value instanceof UpcALeadingZeroCDTransmission) {
			return ((UpcALeadingZeroCDTransmission) value).toBytes();
		}
		if (value instanceof UpcE1Conversion) {
			return ((UpcE1Conversion) value).toBytes();
		}
		return ((UpcELeadingZeroCDTransmission) value).toBytes();
	}
}
