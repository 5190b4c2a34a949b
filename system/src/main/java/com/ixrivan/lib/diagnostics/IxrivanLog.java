/*
 * Wraps android.util.Log behind one process-wide switch. Each level method checks the switch, then
 * formats and writes. shutdown() turns logging off for good, with no call that turns it back on.
 */
package com.ixrivan.lib.diagnostics;

import android.util.Log;

/**
 * The library's log. Writes through android.util.Log; a message is formatted only when arguments
 * are given, since dumped data may hold '%'. After shutdown() every call is dropped.
 */
public final class IxrivanLog {

	/**
	 * volatile so that a shutdown() on one thread is seen at once by threads that are logging.
	 */
	private static volatile boolean shutdown = false;

	private IxrivanLog() {
	}

	public static void d(String tag, String msg, Object... args) {
		if (!shutdown) {
			Log.d(tag, format(msg, args));
		}
	}

	public static void i(String tag, String msg, Object... args) {
		if (!shutdown) {
			Log.i(tag, format(msg, args));
		}
	}

	public static void e(String tag, String msg, Object... args) {
		if (!shutdown) {
			Log.e(tag, format(msg, args));
		}
	}

	/**
	 * Java picks this overload when a Throwable is the only argument after msg, so msg is written
	 * as it is and never formatted.
	 */
	public static void e(String tag, String msg, Throwable tr) {
		if (!shutdown) {
			Log.e(tag, msg, tr);
		}
	}

	public static void e(String tag, Throwable tr, String msg, Object... args) {
		if (!shutdown) {
			Log.e(tag, format(msg, args), tr);
		}
	}

	/**
	 * Ends logging: later calls write nothing.
	 */
	public static void shutdown() {
		shutdown = true;
	}

	/**
	 * An explicit null array is treated like no arguments. With arguments, a message whose '%'
	 * specifiers do not match them makes String.format throw, and the throw reaches the caller.
	 */
	private static String format(String msg, Object... args) {
		if (args == null || args.length == 0) {
			return msg;
		}
		return String.format(msg, args);
	}
}
