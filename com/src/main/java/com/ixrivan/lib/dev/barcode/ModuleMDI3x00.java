/*
 * Drives an Opticon MDI3x00 barcode engine over a serial line at 9600 baud. The constructor picks
 * the port by device type and wraps it in a ProtocolOpticon that delivers scans to the listener.
 * Callers power the engine on first, then connect, which opens the port, starts the protocol and
 * checks the reported software version before accepting the engine. Decode control, parameter
 * reads and writes, and the version request all go through the one protocol object and are
 * synchronized on the module, so one command waits for its reply before the next is sent.
 */
package com.ixrivan.lib.dev.barcode;

import com.ixrivan.lib.dev.barcode.opticon.OpticonCommand;
import com.ixrivan.lib.dev.barcode.opticon.param.OpticonParamName;
import com.ixrivan.lib.dev.barcode.opticon.param.OpticonParamValueList;
import com.ixrivan.lib.dev.barcode.protocol.ProtocolOpticon;
import com.ixrivan.lib.dev.event.ScanOpticonEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.ModuleControl;
import com.ixrivan.lib.system.comm.IDevice;
import com.ixrivan.lib.system.comm.SerialPort;
import com.ixrivan.lib.system.device.DeviceManager;
import com.ixrivan.lib.system.device.type.DeviceType;
import com.ixrivan.lib.util.SysUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Class to control an Opticon MDI3x00 engine.
 */
public class ModuleMDI3x00 extends Module {
	private static final String TAG = ModuleMDI3x00.class.getSimpleName();

	/**
	 * Default port; the device types listed in the constructor's switch use PORT_NAME_AT312
	 * instead.
	 */
	private static final String PORT_NAME = "/dev/ttyS3";
	private static final String PORT_NAME_AT312 = "/dev/ttyMT1";
	private static final int B9600 = 9600;

	private IDevice mDevice;
	private ProtocolOpticon mProtocol;

	public ModuleMDI3x00(ScanOpticonEventListener listener) {
		String portName;
		// AT311, AT312 and XCRF1003 use the alternate serial port, as for the SE4710.
		switch (DeviceManager.getDeviceType()) {
		case AT311:
		case AT312:
		case XCRF1003:
			portName = PORT_NAME_AT312;
			break;
		default:
			portName = PORT_NAME;
			break;
		}

		mDevice = new SerialPort(portName, B9600);
		try {
			mProtocol = new ProtocolOpticon(mDevice, listener);
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. Failed to create protocol");
		}
	}

	@Override
	public void powerOn() {
		ModuleControl.power2dBarcodeDevice(true);
		// Gives the engine 500 ms after power is applied before any command can reach it.
		SysUtil.sleep(500);
	}

	@Override
	public void powerOff() {
		ModuleControl.power2dBarcodeDevice(false);
	}

	/**
	 * Succeeds only when the engine's software version names an MDI3x00 engine.
	 */
	@Override
	public boolean connect() {
		// An open port counts as connected, so a second connect neither reopens the port nor
		// checks the version again.
		if (isConnected()) {
			IxrivanLog.d(TAG, "already connected.");
			return true;
		}

		if (!mDevice.connect()) {
			IxrivanLog.e(TAG, "ERROR. Failed to connect MDI3x00 device");
			return false;
		}

		// The protocol must be running before getRevision, because that request waits on the
		// protocol for its reply.
		mProtocol.start();

		String revision = getRevision();
		// The text must hold MDI3, one digit and 00 anywhere in it; e.g. a reply containing
		// "MDI3100" passes. The empty string from a failed request does not match, so a silent
		// engine is disconnected too.
		if (!revision.matches(".*MDI3\\d00.*")) {
			IxrivanLog.e(TAG, "ERROR. this engine(%s) is not MDI3x00", revision);
			disconnect();
			return false;
		}
		return true;
	}

	@Override
	public void disconnect() {
		// Stops the protocol before closing the port it reads from.
		mProtocol.stop();
		mDevice.disconnect();
	}

	@Override
	public boolean isConnected() {
		return mDevice.isConnected();
	}

	@Override
	public boolean isAvailable() {
		return mDevice.isAvailable();
	}

	public synchronized boolean startDecode() {
		// The flag is set before the command goes out and cleared again if it cannot be posted, so
		// a failed start leaves the flag false.
		mProtocol.setDecoding(true);
		if (!mProtocol.postPacket(OpticonCommand.START_DECODE)) {
			mProtocol.setDecoding(false);
			return false;
		}
		return true;
	}

	public synchronized boolean stopDecode() {
		// Sends STOP_DECODE only while the flag says decoding; otherwise there is nothing to stop
		// and the call reports success.
		if (mProtocol.isDecoding()) {
			mProtocol.setDecoding(false);
			return mProtocol.postPacket(OpticonCommand.STOP_DECODE);
		}
		return true;
	}

	public synchronized boolean isDecode() {
		return mProtocol.isDecoding();
	}

	/**
	 * The engine's software version; empty when it does not answer.
	 */
	public synchronized String getRevision() {
		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		// Sent as a request so that the version line is kept as reply data.
		if (!mProtocol.sendPacket(OpticonCommand.PARAM_REQUEST, OpticonCommand.TRANSMIT_SW_VERSION.toBytes(), recv)) {
			IxrivanLog.e(TAG, "ERROR. Failed to request software version");
			return "";
		}
		// The reply bytes become text in the platform charset, trimmed of surrounding whitespace.
		return recv.toString().trim();
	}

	public synchronized OpticonParamValueList paramRequest(OpticonParamName[] names) {
		OpticonParamValueList list = new OpticonParamValueList();
		for (OpticonParamName name : names) {
			ByteArrayOutputStream recv = new ByteArrayOutputStream();
			// Each setting is asked for on its own; one that gets no reply is logged and left out,
			// so the result may hold fewer settings than names.
			if (!mProtocol.sendPacket(OpticonCommand.PARAM_REQUEST, name.getQuery(), recv)) {
				IxrivanLog.e(TAG, "ERROR. Failed to request %s", name);
				continue;
			}
			// The reply bytes are the code in force, which the setting turns into its value type.
			list.add(name, name.valueOf(recv.toByteArray()));
		}
		return list;
	}

	public synchronized boolean paramSend(OpticonParamValueList params) {
		// Writes each value's code as its own packet in list order and stops at the first one the
		// protocol rejects; settings already written stay written.
		for (byte[] code : params.toBytes()) {
			if (!mProtocol.sendPacket(code)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both character set methods pass straight through to the protocol, which holds the setting.
	 */
	public String getCharSetName() {
		return mProtocol.getCharSetName();
	}

	public boolean setCharSetName(String charsetName) {
		return mProtocol.setCharSetName(charsetName);
	}
}
