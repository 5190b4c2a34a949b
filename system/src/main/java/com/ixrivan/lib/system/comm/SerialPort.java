/*
 * Opens a serial node for reading and writing after configuring it with the external stty command.
 * The streams are non-null only after connect() succeeds, and disconnect() closes and clears them.
 * The synchronized methods keep these fields consistent across threads.
 */
package com.ixrivan.lib.system.comm;

import com.ixrivan.lib.diagnostics.IxrivanLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial port node (under the ixrivan.dev.root setting), set raw at the given baud rate with
 * stty. Only an existing node is opened.
 */
public class SerialPort implements IDevice {
	private static final String TAG = SerialPort.class.getSimpleName();

	private final File mFile;
	private final int mBaudRate;
	private FileInputStream mInput;
	private FileOutputStream mOutput;

	public SerialPort(String portName, int baudRate) {
		mFile = new File(System.getProperty("ixrivan.dev.root", "") + portName);
		mBaudRate = baudRate;
	}

	@Override
	public synchronized boolean connect() {
		// Checked first because FileOutputStream would otherwise create a plain file at the path.
		if (!mFile.exists()) {
			IxrivanLog.e(TAG, "ERROR. connect() - No such port [%s]", mFile);
			return false;
		}
		try {
			Process stty = new ProcessBuilder("stty", "-F", mFile.getPath(), String.valueOf(mBaudRate), "raw",
					"-echo").redirectErrorStream(true).start();
			// waitFor blocks until stty exits; a nonzero status returns false before either stream
			// is opened.
			if (stty.waitFor() != 0) {
				IxrivanLog.e(TAG, "ERROR. connect() - Failed to set up port [%s]", mFile);
				return false;
			}
			mInput = new FileInputStream(mFile);
			mOutput = new FileOutputStream(mFile);
		} catch (IOException | InterruptedException e) {
			IxrivanLog.e(TAG, e, "ERROR. connect() - Failed to open port [%s]", mFile);
			// Closes the input stream if it was opened before the output failed.
			disconnect();
			return false;
		}
		return true;
	}

	@Override
	public synchronized void disconnect() {
		try {
			if (mInput != null) {
				mInput.close();
			}
			if (mOutput != null) {
				mOutput.close();
			}
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. disconnect() - Failed to close port [%s]", mFile);
		}
		// Cleared even when a close throws, so isConnected() reports false afterwards.
		mInput = null;
		mOutput = null;
	}

	@Override
	public synchronized boolean isConnected() {
		return mInput != null && mOutput != null;
	}

	@Override
	public boolean isAvailable() {
		// Checks only the file's existence and permissions, not whether the port is connected.
		return mFile.exists() && mFile.canRead() && mFile.canWrite();
	}

	@Override
	public synchronized InputStream getInputStream() {
		return mInput;
	}

	@Override
	public synchronized OutputStream getOutputStream() {
		return mOutput;
	}
}
