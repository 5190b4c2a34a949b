/*
 * Callback contract for SSI scanner events and decodes. Each decode carries the SSI symbology, a
 * modifier character and the decoded text.
 */
package com.ixrivan.lib.dev.event;

import com.ixrivan.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIEventType;

public interface ScanSSIEventListener {
	
	/**
	 * On scanner event.
	 *
	 * @param event the event
	 */
	void onScannerEvent(SSIEventType event);

	/**
	 * On decode event.
	 *
	 * @param barcodeType the barcode type
	 * @param modifier the modifier
	 * @param barCode the bar code
	 */
	void onDecodeEvent(SSIBarcodeType barcodeType, char modifier, String barCode);
}
