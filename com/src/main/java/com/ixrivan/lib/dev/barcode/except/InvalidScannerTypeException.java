/*
 * A checked exception with no message or state of its own; its type is the whole signal.
 */
package com.ixrivan.lib.dev.barcode.except;

/**
 * Thrown when a scanner is asked for a module type it cannot drive.
 */
public class InvalidScannerTypeException extends Exception {
	private static final long serialVersionUID = 1L;
}
