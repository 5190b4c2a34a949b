/*
 * Declares only Unknown; there are no codes and no lookup.
 */
package com.ixrivan.lib.dev.barcode.opticon.type;

/**
 * Scanner events of an Opticon engine.
 */
public enum OpticonEventType {
	Unknown
}
