/*
 * Holds listeners of one type in a synchronized list that subclasses can read through
 * listenerList.
 */
package com.ixrivan.lib.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the registered listeners of one kind in a synchronized list.
 */
public class EventListener<T> {

	protected final List<T> listenerList = Collections.synchronizedList(new ArrayList<T>());

	public void addEventListener(T listener) {
		listenerList.add(listener);
	}

	public void removeEventListener(T listener) {
		// Removes only the first entry equal to listener, so a listener added twice stays
		// registered once.
		listenerList.remove(listener);
	}

	public void removeAll() {
		listenerList.clear();
	}
}
