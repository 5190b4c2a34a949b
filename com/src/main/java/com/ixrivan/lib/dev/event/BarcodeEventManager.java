/*
 * Dispatches state and decode events to listeners held in the inherited listenerList. Both methods
 * are synchronized on the manager instance.
 */
package com.ixrivan.lib.dev.event;

import com.ixrivan.lib.dev.barcode.type.BarcodeType;
import com.ixrivan.lib.dev.barcode.type.EventType;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.event.EventListener;

public class BarcodeEventManager extends EventListener<BarcodeEventListener> {

	private static final String TAG = "BarcodeEventManager";
	
	public synchronized void raiseOnStateChanged(EventType state) {
		// Only the last element of the list is notified. With three listeners the index is 2, so
		// only the third one gets the event. An empty list gives -1 and nothing is sent.
		int index = listenerList.size()-1;
		if (index >= 0) {
			BarcodeEventListener listener = listenerList.get(index);
			if (listener != null) {
				// Exceptions thrown by the listener are logged and swallowed, so they never reach
				// the code that raised the event.
				try {		
					listener.onStateChanged(state);
				} catch (Exception e) {
					IxrivanLog.e(TAG, e, "ERROR. Failed to raise state changed event");
				}
			}
		}		
	}

	public synchronized void raiseOnDecodeEvent(BarcodeType type, String barCode) {
		int index = listenerList.size()-1;
		if (index >= 0) {
			BarcodeEventListener listener = listenerList.get(index);
			if (listener != null) {
				try {		
					listener.onDecodeEvent(type, barCode);
				} catch (Exception e) {
					IxrivanLog.e(TAG, e, "ERROR. Failed to raise decode event");
				}
			}
		}
	}
}
