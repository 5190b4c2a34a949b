/*
 * Receives scanner state changes and decoded barcodes from BarcodeEventManager.
 */
package com.ixrivan.lib.dev.event;

import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;

public interface BarcodeEventListener {
	
	void onStateChanged(EventType state);
	
    void onDecodeEvent(BarcodeType type, String barCode);
}
