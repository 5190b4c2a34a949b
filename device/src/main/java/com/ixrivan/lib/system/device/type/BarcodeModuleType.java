/*
 * Saved by constant name in device.properties, so renaming a constant makes saved settings load as
 * None.
 */
package com.ixrivan.lib.system.device.type;

/**
 * The barcode module a device carries.
 */
public enum BarcodeModuleType {
	None,
	Ixrivan1D955M_1,
	Ixrivan2D5X80I_1,
	Ixrivan2D4710M_1,
	Ixrivan2DMDI3x00,
	Ixrivan2DN3600_1
}
