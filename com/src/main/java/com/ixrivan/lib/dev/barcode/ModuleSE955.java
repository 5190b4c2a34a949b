/*
 * Drives a serial-attached 1D barcode scan engine over the Motorola SSI protocol. The constructor
 * picks a serial port by device type and wraps it in a ProtocolMotorola that reports events to the
 * given listener. connect opens the port, starts the protocol, wakes the engine, reads its engine
 * code from the revision reply, rejects engines outside the SE-950, SE-955 and SE-965HP codes, and
 * then pushes a fixed parameter set. The engine code is kept in a field and passed to parameter
 * encoding and parsing, so parameter calls depend on connect having run first. Most command
 * methods are synchronized on this object, so their exchanges with the protocol don't interleave.
 */
package com.ixrivan.lib.dev.barcode;

import android.annotation.SuppressLint;

import com.ixrivan.lib.dev.barcode.motorola.MotorolaCommand;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValue;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIPowerMode;
import com.ixrivan.lib.dev.barcode.motorola.type.SSITriggerMode;
import com.ixrivan.lib.dev.barcode.motorola.type.ScanDataTransmissionFormat;
import com.ixrivan.lib.dev.barcode.motorola.type.TransmitCodeIdCharacter;
import com.ixrivan.lib.dev.barcode.protocol.ProtocolMotorola;
import com.ixrivan.lib.dev.event.ScanSSIEventListener;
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
 * Class to control the Module "SE955".
 * 
 */
public class ModuleSE955 extends Module {
	private IDevice m_device;
	private ProtocolMotorola m_protocol;
	/**
	 * Engine code read from the revision reply during connect; it stays EC_UNKNOWN (255) until
	 * then and is passed to SSIParamValueList when encoding or parsing parameters.
	 */
	private int m_engineCode;

	private static final String TAG = ModuleSE955.class.getSimpleName();

	/**
	 * Engine code definitions, as reported in the revision reply.
	 * SE-1200 Standard
	 */
	private static final int EC_SE1200_STANDARD = 0;
	/** Unknown engine, or the revision reply could not be interpreted */
	private static final int EC_UNKNOWN = 255;
	/** SE-1200LR (Long Range) */
	private static final int EC_SE1200_LR = 1;
	/** SE-1200WA (Wide Angle) */
	private static final int EC_SE1200_WA = 2;
	/** SE-1200HV (High Visibility) */
	private static final int EC_SE1200_HV = 3;
	/** SE-1200C1 (Class 1) */
	private static final int EC_SE1200_C1 = 4;
	/** SE-1200VHD (Very High Density) */
	private static final int EC_SE1200_VHD = 5;
	/** SE-923 Standard */
	private static final int EC_SE923_STANDARD = 40;
	/** SE-923C1 (IEC Class 1) */
	private static final int EC_SE923_C1_IEC_CLASS1 = 42;
	/** SE-824 */
	private static final int EC_SE824 = 55;
	/** SE-950 IEC825 Class 1 */
	private static final int EC_SE950_IEC825_CLASS1 = 0x90;
	/** SE-950 IEC825 Class 2 */
	private static final int EC_SE950_IEC825_CLASS2 = 0x91;
	/** SE-955 IEC825 Class 1 */
	private static final int EC_SE955_IEC825_CLASS1 = 0x98;
	/** SE-955 IEC825 Class 2 */
	private static final int EC_SE955_IEC825_CLASS2 = 0x99;
	/** SE-965HP IEC825 Class 2 */
	private static final int EC_SE965HP_IEC825_CLASS2 = 0xAB;
	/** SE-965HP IEC825 Class 1 */
	private static final int EC_SE965HP_IEC825_CLASS1 = 0xA9;

	/** The name of the serial port */
	private String portName = "/dev/ttySAC1";

	/** The baud rate to use. */
	private static final int B9600 = 9600;

	/**
	 * Construct a new ModuleSE955 object to control the "SE955".
	 */
	public ModuleSE955(ScanSSIEventListener listener) {
		DeviceType type = DeviceManager.getDeviceType();
		// The default port is /dev/ttySAC1, and these device types use /dev/ttyS3 instead; the
		// port must be chosen before the SerialPort is built below.
		if (type == DeviceType.AT911N || type == DeviceType.XC2910 || type == DeviceType.AT511
				|| type == DeviceType.AT311 || type == DeviceType.AT312 || type == DeviceType.AT911N_HILTI_EU
				|| type == DeviceType.AT911N_HILTI_US || type == DeviceType.AT870A) {
			portName = "/dev/ttyS3";
		}

		m_device = new SerialPort(portName, B9600);
		m_protocol = new ProtocolMotorola(m_device, listener);
		// initialize EngineCode
		m_engineCode = EC_UNKNOWN;
	}

	/**
	 * Switches module power on, then pauses 200 ms; if the power switch throws, it logs and
	 * returns at once without the pause.
	 */
	public void powerOn() {
		try {
			ModuleControl.power1dBarcodeDevice(true);
		} catch (Exception ex) {
			IxrivanLog.e(TAG, "ERROR. Failed to power on 1D module", ex);
			return;
		}
		SysUtil.sleep(200);
	}

	/**
	 * Only cuts module power and logs any failure; the serial link and protocol are left as they
	 * are, so call disconnect separately.
	 */
	public void powerOff() {
		try {
			ModuleControl.power1dBarcodeDevice(false);
		} catch (Exception ex) {
			IxrivanLog.e(TAG, "ERROR. Failed to power off 1D module", ex);
		}
	}

	/**
	 * Returns true at once if the port is already open, skipping wake-up and parameter setup. The
	 * order matters: the protocol is started before wakeUp because wakeUp writes through it, and
	 * the engine code is read before initDeviceParam because paramSend encodes with m_engineCode.
	 * Every failure after the port opens calls disconnect, so the port and protocol are not left
	 * running.
	 */
	@Override
	public boolean connect() {
		if (isConnected()) {
			IxrivanLog.d(TAG, "already connected.");
			return true;
		}

		if (!m_device.connect()) {
			IxrivanLog.e(TAG, "ERROR. Failed to connect SE955 device");
			return false;
		}

		m_protocol.start();
		if (!wakeUp()) {
			IxrivanLog.e(TAG, "ERROR. Failed to wake up device");
			disconnect();
			return false;
		}

		// get engine code
		m_engineCode = getEngineCode();
		// Accepted codes are 0x90, 0x91, 0x98, 0x99, 0xA9 and 0xAB. A failed revision request
		// yields EC_UNKNOWN (255), which also ends up here and disconnects.
		if (m_engineCode != EC_SE950_IEC825_CLASS1 && m_engineCode != EC_SE950_IEC825_CLASS2
				&& m_engineCode != EC_SE955_IEC825_CLASS1 && m_engineCode != EC_SE955_IEC825_CLASS2
				&& m_engineCode != EC_SE965HP_IEC825_CLASS2 && m_engineCode != EC_SE965HP_IEC825_CLASS1) {
			IxrivanLog.e(TAG, "ERROR. this engine(" + m_engineCode + ") is not supported.");
			disconnect();
			return false;
		}

		// set device initial parameter
		if (!initDeviceParam()) {
			IxrivanLog.e(TAG, "ERROR. Failed to initialize device parameter");
			disconnect();
			return false;
		}

		// A further 200 ms pause runs after parameters are sent and before success is reported.
		SysUtil.sleep(200);
		return true;

	}

	@Override
	public void disconnect() {
		// Stops the protocol first and then closes the device underneath it.
		m_protocol.stop();
		m_device.disconnect();
	}

	@Override
	public boolean isConnected() {
		return m_device.isConnected();
	}

	@Override
	public boolean isAvailable() {
		return m_device.isAvailable();
	}

	/**
	 * Waits 100 ms, ignoring interruption, then sends all of these settings in one PARAM_SEND. The
	 * settings include host trigger mode, continuous power and software handshaking. The result is
	 * paramSend's result. paramDefaults also calls this method to reapply the settings after a
	 * factory reset.
	 */
	private boolean initDeviceParam() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {

		}
		SSIParamValueList list = new SSIParamValueList(
				new SSIParamValue[] {
						new SSIParamValue(SSIParamName.PowerMode, SSIPowerMode.Continuous),
						new SSIParamValue(SSIParamName.TriggerMode, SSITriggerMode.Host),
						new SSIParamValue(SSIParamName.TransmitCodeIDCharacter,
								TransmitCodeIdCharacter.SymbolCodeIdCharacter),
						new SSIParamValue(SSIParamName.DecodeDataPacketFormat, 1),
						new SSIParamValue(SSIParamName.ScanDataTransmissionFormat, ScanDataTransmissionFormat.Data),
						new SSIParamValue(SSIParamName.SoftwareHandshaking, true),
						new SSIParamValue(SSIParamName.TransmitNoReadMessage, true),
						new SSIParamValue(SSIParamName.AimDuration, 25.5f),
						new SSIParamValue(SSIParamName.DecodeEvent, false),
						new SSIParamValue(SSIParamName.AdaptiveScanning, true) });

		return paramSend(list);
	}

	public synchronized boolean aimOff() {
		return m_protocol.sendPacket(MotorolaCommand.AIM_OFF);

	}

	public synchronized boolean aimOn() {
		return m_protocol.sendPacket(MotorolaCommand.AIM_ON);
	}

	public synchronized boolean ledOff() {
		// Both LED commands carry a single data byte of 1.
		return m_protocol.sendPacket(MotorolaCommand.LED_OFF, new byte[] { 1 });
	}

	public synchronized boolean ledOn() {
		return m_protocol.sendPacket(MotorolaCommand.LED_ON, new byte[] { 1 });
	}

	public synchronized boolean beep(int beep) {
		// The int is narrowed to one byte, so only its low 8 bits are sent; for example, 258 is
		// sent as 2.
		return m_protocol.sendPacket(MotorolaCommand.BEEP, new byte[] { (byte) beep });
	}

	/**
	 * Sends REQUEST_REVISION and takes the engine code from the reply, returning EC_UNKNOWN when
	 * the request fails, no usable space is found, or the code is not one of the listed constants.
	 */
	private synchronized int getEngineCode() {
		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		if (!m_protocol.sendPacket(MotorolaCommand.REQUEST_REVISION, recv)) {
			IxrivanLog.e(TAG, "ERROR. Failed to request revision");
			return EC_UNKNOWN;
		}

		byte[] replyRevision = recv.toByteArray();

		try {
			recv.close();
		} catch (IOException ex) {
			IxrivanLog.e(TAG, "ERROR. Failed to close output stream");
		}

		// the engine code is the byte just before the last space of the reply
		int posSpace = 0;
		// The loop keeps the index of the last 0x20 byte in the reply. For a reply [A, B, 0x98,
		// 0x20, C], posSpace ends at 3 and the engine code is the byte at index 2, 0x98.
		for (int pos = 0; pos < replyRevision.length; pos++) {
			if (replyRevision[pos] == (byte) 0x20) {
				posSpace = pos;
			}
		}

		// posSpace is 0 both when there is no space and when the only space is at index 0; neither
		// case leaves a byte before it, so both give EC_UNKNOWN.
		if (posSpace < 1) {
			return EC_UNKNOWN;
		}

		// Masking with 0xff turns a signed byte such as 0x98 into 152 instead of -104, so it
		// matches the hex case constants.
		int engineCode = replyRevision[posSpace - 1] & 0xff;
		switch (engineCode) {
		case EC_SE1200_STANDARD:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-1200 Standard", engineCode);
			break;
		case EC_SE1200_LR:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-1200LR (Long Range)", engineCode);
			break;
		case EC_SE1200_WA:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-1200WA (Wide Angle)", engineCode);
			break;
		case EC_SE1200_HV:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-1200HV (High Visibility)", engineCode);
			break;
		case EC_SE1200_C1:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-1200C1 (Class 1)", engineCode);
			break;
		case EC_SE1200_VHD:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-1200VHD (Very High Density)", engineCode);
			break;
		case EC_SE923_STANDARD:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-923 Standard", engineCode);
			break;
		case EC_SE923_C1_IEC_CLASS1:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-923C1 IEC Class 1", engineCode);
			break;
		case EC_SE824:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-824", engineCode);
			break;
		case EC_SE950_IEC825_CLASS1:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-950 IEC825 Class 1", engineCode);
			break;
		case EC_SE950_IEC825_CLASS2:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-950 IEC825 Class 2", engineCode);
			break;
		case EC_SE955_IEC825_CLASS1:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-955 IEC825 Class 1", engineCode);
			break;
		case EC_SE955_IEC825_CLASS2:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-955 IEC825 Class 2", engineCode);
			break;
		case EC_SE965HP_IEC825_CLASS1:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-965HP IEC825 Class 1", engineCode);
			break;
		case EC_SE965HP_IEC825_CLASS2:
			IxrivanLog.i(TAG, "EngineCode:0x%02X, SE-965HP IEC825 Class 2", engineCode);
			break;
		default:
			// The value is reset before logging, so the log shows 0xFF rather than the byte
			// actually received.
			engineCode = EC_UNKNOWN;
			IxrivanLog.i(TAG, "EngineCode:0x%02X, Unknown", engineCode);
		}

		return engineCode;
	}

	/**
	 * Builds a string from the revision reply: the bytes before the first space are the software
	 * revision, the bytes up to the second space are the board id, and the byte after that is
	 * appended as a decimal scanner id. For example, bytes "R1 B2 " followed by 0x98 give
	 * "R1-B2152". It returns "" if the request fails.
	 */
	@SuppressLint("DefaultLocale")
	public synchronized String getRevision() {
		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		byte[] sw_rev = null;
		int pos1 = 0, pos2 = 0;
		String swRevision = "", boardId = "";
		int scannerId = 0;

		if (!m_protocol.sendPacket(MotorolaCommand.REQUEST_REVISION, recv)) {
			IxrivanLog.e(TAG, "ERROR. Failed to request revision");
			return "";
		}

		sw_rev = recv.toByteArray();

		pos2 = findPos(sw_rev, 0x20, pos1);
		if (pos2 > 0)
			swRevision = new String(sw_rev, pos1, pos2 - pos1);
		pos1 = pos2 + 1;

		pos2 = findPos(sw_rev, 0x20, pos1);
		if (pos2 > 0)
			boardId = new String(sw_rev, pos1, pos2 - pos1);
		pos1 = pos2 + 1;

		scannerId = sw_rev[pos1] & 0xff;

		return swRevision + "-" + boardId + scannerId;

	}

	/**
	 * Returns the index of the first byte equal to (byte) n at or after startPos, or -1 if there
	 * is none.
	 */
	private int findPos(byte[] srcBytes, int n, int startPos) {
		for (int i = startPos; i < srcBytes.length; i++) {
			if (srcBytes[i] == (byte) n)
				return i;
		}

		return -1;
	}

	/**
	 * Encodes the parameters for the current engine code, so the result depends on connect having
	 * set m_engineCode.
	 */
	public synchronized boolean paramSend(SSIParamValueList params) {
		return m_protocol.sendPacket(MotorolaCommand.PARAM_SEND, params.toBytes(m_engineCode));
	}

	/**
	 * Concatenates the bytes of each requested name into one PARAM_REQUEST payload and parses the
	 * reply with the current engine code. It returns an empty list, never null, when writing a
	 * name or sending the request fails.
	 */
	public synchronized SSIParamValueList paramRequest(SSIParamName[] names) {
		ByteArrayOutputStream send = new ByteArrayOutputStream();
		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		boolean isAddRemovedParameterValue = false;
		for (SSIParamName name : names) {

			// On SE-965HP engines, a request for Convert_EAN_8_To_EAN_13_Type is noted here so
			// that an entry with value false can be appended to the parsed result.
			if ((m_engineCode == EC_SE965HP_IEC825_CLASS2 || m_engineCode == EC_SE965HP_IEC825_CLASS1)
					&& name == SSIParamName.Convert_EAN_8_To_EAN_13_Type) {
				isAddRemovedParameterValue = true;
			}

			try {
				send.write(name.toBytes());
				send.flush();
			} catch (IOException ex) {
				IxrivanLog.e(TAG, "ERROR. Failed to write parameter output", ex);
				return new SSIParamValueList();
			}
		}

		if (!m_protocol.sendPacket(MotorolaCommand.PARAM_REQUEST, send.toByteArray(), recv)) {
			IxrivanLog.e(TAG, "ERROR. Failed to send PARAM_REQUEST");
			return new SSIParamValueList();
		}

		SSIParamValueList valueList = SSIParamValueList.parseParams(recv.toByteArray(), m_engineCode);
		if (isAddRemovedParameterValue) {
			valueList.add(SSIParamName.Convert_EAN_8_To_EAN_13_Type, false);
		}
		return valueList;
	}

	/**
	 * Restores the engine's default parameters and then reapplies initDeviceParam, so settings
	 * such as host triggering hold again. A failure in either step returns false.
	 */
	public synchronized boolean paramDefaults() {
		if (!m_protocol.sendPacket(MotorolaCommand.PARAM_DEFAULTS)) {
			IxrivanLog.e(TAG, "ERROR. Failed to send default parameter");
			return false;
		}

		if (!initDeviceParam()) {
			IxrivanLog.e(TAG, "ERROR. Failed to initialize parameter after default parameter");
			return false;
		}

		return true;
	}

	public synchronized boolean scanEnable() {
		return this.m_protocol.sendPacket(MotorolaCommand.SCAN_ENABLE);
	}

	public synchronized boolean scanDisable() {
		return this.m_protocol.sendPacket(MotorolaCommand.SCAN_DISABLE);
	}

	public synchronized boolean sleep() {
		return this.m_protocol.sendPacket(MotorolaCommand.SLEEP);
	}

	public synchronized boolean isDecode() {
		return this.m_protocol.isDecoding();
	}

	/**
	 * Uses postPacket rather than sendPacket, and sets the decoding flag only after the post
	 * succeeds; if the post throws, the flag is left unchanged.
	 */
	public synchronized boolean startDecode() {
		try {
			this.m_protocol.postPacket(MotorolaCommand.START_DECODE);
		} catch (Exception ex) {
			IxrivanLog.e(TAG, "ERROR. Failed to send start decode", ex);
			return false;
		}
		this.m_protocol.setDecoding(true);
		return true;
	}

	/**
	 * Sends STOP_DECODE only while the decoding flag is set, and returns true without sending
	 * anything otherwise. The flag is cleared before posting, so a failed post returns false with
	 * the flag already off.
	 */
	public synchronized boolean stopDecode() {
		if (this.m_protocol.isDecoding()) {
			this.m_protocol.setDecoding(false);
			try {
				this.m_protocol.postPacket(MotorolaCommand.STOP_DECODE);
			} catch (Exception ex) {
				IxrivanLog.e(TAG, "ERROR. Failed to send stop decode", ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes a single zero byte with write instead of sending a command packet; connect calls this
	 * before the first command.
	 */
	public synchronized boolean wakeUp() {
		return this.m_protocol.write(new byte[1]);
	}

	public String getCharSetName() {
		return this.m_protocol.getCharSetName();
	}

	public boolean setCharSetName(String charsetName) {
		return this.m_protocol.setCharSetName(charsetName);
	}

}
