package com.ixrivan.lib.dev.event;

import com.ixrivan.lib.dev.barcode.opticon.type.OpticonBarcodeType;
import com.ixrivan.lib.dev.barcode.opticon.type.OpticonEventType;

/**
 * The listener interface for receiving Opticon scanner events.
 */
public interface ScanOpticonEventListener {
	
	/**
	 * On scanner event.
	 *
	 * @param event the event
	 */
	void onScannerEvent(OpticonEventType event);

	/**
	 * On decode event.
	 *
	 * @param barcodeType the barcode type
	 * @param modifier the modifier
	 * @param barCode the bar code
	 */
	void onDecodeEvent(OpticonBarcodeType barcodeType, char modifier, String barCode);
}
