package com.ixrivan.lib.dev.event;

import com.ixrivan.lib.dev.barcode.honeywell.type.Barcode2dType;

/**
 * The listener interface for receiving scan2dEvent events.
 */
public interface Scan2dEventListener {

	
	/**
	 * On decode event.
	 *
	 * @param barcodeType the barcode type
	 * @param barCode the bar code
	 */
	void onDecodeEvent(Barcode2dType barcodeType, String barCode);
}
