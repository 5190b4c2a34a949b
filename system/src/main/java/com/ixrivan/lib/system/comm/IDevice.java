/*
 * Connection contract for a module's byte link: connect, check its state, then talk through its
 * input and output streams.
 */
package com.ixrivan.lib.system.comm;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte link to a module.
 */
public interface IDevice {

	boolean connect();

	void disconnect();

	boolean isConnected();

	boolean isAvailable();

	InputStream getInputStream();

	OutputStream getOutputStream();
}
