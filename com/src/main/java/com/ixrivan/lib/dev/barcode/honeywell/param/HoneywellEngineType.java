/*
 * Plain constants with no data or behaviour, passed to the Honeywell menu and list builders.
 */
package com.ixrivan.lib.dev.barcode.honeywell.param;

/**
 * The Honeywell engines the library tells apart.
 */
public enum HoneywellEngineType {
	None,
	IT5x00,
	N3600
}
