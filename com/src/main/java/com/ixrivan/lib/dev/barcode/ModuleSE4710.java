/*
 * Drives a 2D barcode scan engine over a serial port through a ProtocolMotorola object that sends
 * and receives the command packets. The constructor picks the port by device type and layers the
 * protocol on it; connect then opens the port, starts the protocol, wakes the engine, probes its
 * engine code and pushes the initial parameters. A failure at any step after the protocol starts
 * stops it and closes the port. The command methods send one packet each, while the decode start
 * and stop calls post packets and track a decoding flag kept in the protocol.
 */
package com.ixrivan.lib.dev.barcode;

import android.annotation.SuppressLint;

import com.ixrivan.lib.dev.barcode.motorola.MotorolaCommand;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamName;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValue;
import com.ixrivan.lib.dev.barcode.motorola.param.SSIParamValueList;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIPowerMode;
import com.ixrivan.lib.dev.barcode.motorola.type.SSITimeDelay;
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

public class ModuleSE4710 extends Module {
	private static final String TAG = ModuleSE4710.class.getSimpleName();

	private static final String PORT_NAME = "/dev/ttyS3";
	private static final String PORT_NAME_AT312 = "/dev/ttyMT1";
	private static final int B9600 = 9600;

	private IDevice mDevice;
	private ProtocolMotorola mProtocol;

	public ModuleSE4710(ScanSSIEventListener listener) {
		DeviceType devType = DeviceManager.getDeviceType();

		String portName = "";
		// AT311, AT312 and XCRF1003 use /dev/ttyMT1, and every other device type uses /dev/ttyS3,
		// both at 9600 baud.
		switch (devType) {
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
		mProtocol = new ProtocolMotorola(mDevice, listener);
	}

	/**
	 * Switches the module's power line through ModuleControl; connect does not call this, so power
	 * is handled apart from the serial link.
	 */
	public void powerOn() {
		ModuleControl.power2dBarcodeDevice(true);
	}

	public void powerOff() {
		ModuleControl.power2dBarcodeDevice(false);
	}

	@Override
	public boolean connect() {
		// A repeat call returns true without probing the engine or sending the parameters again.
		if (isConnected()) {
			IxrivanLog.d(TAG, "already connected.");
			return true;
		}

		if (!mDevice.connect()) {
			IxrivanLog.e(TAG, "Ixrivan...ERROR. Failed to connect SE4710 device");
			return false;
		}

		// The protocol is started before wakeUp, which writes through it.
		mProtocol.start();

		if (!wakeUp()) {
			IxrivanLog.e(TAG, "ERROR. Failed to wake up device");
			mProtocol.stop();
			mDevice.disconnect();
			return false;
		}

		// test getEngineCode() with timeout 100
		IxrivanLog.d(TAG, "+ wait for initializing");
		// The probe runs with a 100 ms reply timeout so that a silent engine fails fast; the saved
		// value is put back as soon as the probe ends, whatever its result.
		int nTimeOut = mProtocol.getTimeout();
		mProtocol.setTimeout(100);
		int engineCode = 0;
		int nTry = 3;
		// Zero and the -1 from a failed request both count as failures. With nTry at 3, the first
		// two failures drop it to 2 and then 1, each followed by a 10 ms sleep, and the third
		// drops it to 0 and breaks, so the engine gets at most three attempts.
		while ((engineCode = getEngineCode()) <= 0)
		{
			IxrivanLog.d(TAG, "Retry to getEngineCode") ;
			if (--nTry < 1) {
				break;
			}
			
			SysUtil.sleep(10);
		}

		// restore timeout
		mProtocol.setTimeout(nTimeOut);
		// nTry reaches 0 only when all three attempts fail; a success on the third attempt leaves
		// it at 1.
		if (nTry < 1) {
			IxrivanLog.e(TAG, "ERROR. Failed to getEngineCode");

			mProtocol.stop();
			mDevice.disconnect();
			return false;
		}

		IxrivanLog.d(TAG, "Engine Code : 0x%02X", engineCode);
		// Only engine codes 0x5B and 0x55 are accepted; any other engine is rejected and the link
		// is torn down.
		if (engineCode != 0x5B && engineCode != 0x55) {
			IxrivanLog.e(TAG, "ERROR. this engine(" + engineCode + ") is not SE4710");
			mProtocol.stop();
			mDevice.disconnect();
			return false;
		}

		IxrivanLog.d(TAG, "- wait for initializing");
		// initialize device parameter
		if (!initDeviceParam()) {
			IxrivanLog.e(TAG, "ERROR. Failed to initialize device parameter");

			mProtocol.stop();
			mDevice.disconnect();
			return false;
		}

		return true;
	}

	@Override
	public void disconnect() {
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

	/**
	 * 初期化パラメータを設定する
	 * 
	 * @return
	 */
	private boolean initDeviceParam() {
		try {
			// The engine gets a 100 ms pause before the parameter packet, and an interrupt only
			// cuts that pause short.
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			// ignore
		}

		// All ten settings go to the engine in a single PARAM_SEND packet, and paramDefaults
		// reuses this set after a reset.
		SSIParamValueList paramList = new SSIParamValueList(new SSIParamValue[] {
				new SSIParamValue(SSIParamName.PowerMode, SSIPowerMode.Low),
				new SSIParamValue(SSIParamName.TriggerMode, SSITriggerMode.Host),
				new SSIParamValue(SSIParamName.TransmitCodeIDCharacter,
						TransmitCodeIdCharacter.SymbolCodeIdCharacter),
				new SSIParamValue(SSIParamName.DecodeDataPacketFormat, 1),
				new SSIParamValue(SSIParamName.ScanDataTransmissionFormat,
						ScanDataTransmissionFormat.Data),
				new SSIParamValue(SSIParamName.SoftwareHandshaking, true),
				new SSIParamValue(SSIParamName.TransmitNoReadMessage, true),
				new SSIParamValue(SSIParamName.DecodeEvent, false),
				new SSIParamValue(SSIParamName.TimeDelayToLowPowerMode, SSITimeDelay._1Sec),
				new SSIParamValue(SSIParamName.AimDuration, 25.5f)
				});

		return paramSend(paramList);
	}

	/**
	 * 指示光を消す
	 * 
	 * @return
	 */
	public synchronized boolean aimOff() {
		return mProtocol.sendPacket(MotorolaCommand.AIM_OFF);
	}

	/**
	 * 指示光を点ける
	 * 
	 * @return
	 */
	public synchronized boolean aimOn() {
		return mProtocol.sendPacket(MotorolaCommand.AIM_ON);
	}

	/**
	 * LEDライトを消す
	 * 
	 * @return
	 */
	public synchronized boolean ledOff() {
		// Both LED commands carry a single data byte of 0x01.
		return mProtocol.sendPacket(MotorolaCommand.LED_OFF, new byte[] { 0x01 });
	}

	/**
	 * LEDライトを点ける
	 * 
	 * @return
	 */
	public synchronized boolean ledOn() {
		return mProtocol.sendPacket(MotorolaCommand.LED_ON, new byte[] { 0x01 });
	}

	/**
	 * ブザーを鳴らす
	 * 
	 * @param beep
	 *            ビープ音の種類
	 * @return
	 */
	public synchronized boolean beep(int beep) {
		// Only the low 8 bits of beep are sent, so 258 goes out as 0x02.
		return mProtocol.sendPacket(MotorolaCommand.BEEP, new byte[] { (byte) beep });
	}

	/**
	 * エンジン型番を取得
	 * 
	 * @return
	 */
	private int getEngineCode() {
		// The engine code is the byte right after the fourth space (0x20) in the revision reply.
		// For "a b c d Z" the spaces sit at 1, 3, 5 and 7, so the byte at index 8 is returned. A
		// missing space makes findPos return -1, and the next search then restarts at index 0.
		byte[] bytes = null;
		int pos1 = 0;
		int pos2 = 0;

		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		if (!mProtocol.sendPacket(MotorolaCommand.REQUEST_REVISION, recv)) {
			IxrivanLog.e(TAG, "ERROR. Failed to request revision");
			return -1;
		}

		bytes = recv.toByteArray();

		pos2 = findPos(bytes, 0x20, pos1);
		pos1 = pos2 + 1;
		pos2 = findPos(bytes, 0x20, pos1);
		pos1 = pos2 + 1;
		pos2 = findPos(bytes, 0x20, pos1);
		pos1 = pos2 + 1;
		pos2 = findPos(bytes, 0x20, pos1);

		pos1 = pos2 + 1;
		return bytes[pos1] & 0xFF;
	}

	/**
	 * エンジン情報を取得
	 * 
	 * @return
	 */
	@SuppressLint("DefaultLocale")
	public synchronized String getRevision() {
		byte[] bytes = null;
		int pos1 = 0;
		int pos2 = 0;

		String revision = "";
		String boardType = "";
		int scannerId = 0;

		ByteArrayOutputStream recv = new ByteArrayOutputStream();
		if (!mProtocol.sendPacket(MotorolaCommand.REQUEST_REVISION, recv)) {
			IxrivanLog.e(TAG, "ERROR. Failed to request revision");
			return "";
		}

		bytes = recv.toByteArray();
		// The first two space-separated fields become revision and board type, and the byte after
		// the second space is appended as a decimal number. A reply of "R1 B2 X" gives "R1-B288".
		// A space at index 0 leaves revision empty.
		if ((pos2 = findPos(bytes, 0x20, pos1)) > 0) {
			revision = new String(bytes, pos1, pos2 - pos1);
		}

		pos1 = pos2 + 1;
		if ((pos2 = findPos(bytes, 0x20, pos1)) > 0) {
			boardType = new String(bytes, pos1, pos2 - pos1);
		}

		pos1 = pos2 + 1;
		scannerId = bytes[pos1] & 0xFF;

		return revision + "-" + boardType + scannerId;
	}

	/**
	 * Scans forward from start and returns -1 when the byte is absent or start is at or past the
	 * end.
	 */
	private int findPos(byte[] bytes, int find, int start) {
		for (int i = start; i < bytes.length; i++) {
			if (bytes[i] == (byte) find) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * パラメータをデバイスに送信する
	 * 
	 * @param params
	 *            送信するパラメータ
	 * @return
	 */
	public synchronized boolean paramSend(SSIParamValueList params) {
		// The list is serialized by toBytes into the data of one PARAM_SEND packet.
		return mProtocol.sendPacket(MotorolaCommand.PARAM_SEND, params.toBytes());
	}

	/**
	 * デバイスからパラメーターをもらう
	 * 
	 * @param names
	 *            取得したいパラメータ名
	 * @return
	 */
	public synchronized SSIParamValueList paramRequest(SSIParamName[] names) {
		// The names' byte forms are joined in order into one request. A write or send failure
		// returns an empty list, never null.
		ByteArrayOutputStream send = new ByteArrayOutputStream();
		ByteArrayOutputStream recv = new ByteArrayOutputStream();

		for (SSIParamName name : names) {
			IxrivanLog.d(TAG, "name : " + name.toString());
			try {
				send.write(name.toBytes());
				send.flush();
			} catch (IOException ex) {
				IxrivanLog.e(TAG, "ERROR. Failed to write parameter output", ex);
				return new SSIParamValueList();
			}
		}

		if (!mProtocol.sendPacket(MotorolaCommand.PARAM_REQUEST, send.toByteArray(), recv)) {
			IxrivanLog.e(TAG, "ERROR. Failed to send PARAM_REQUEST");
			return new SSIParamValueList();
		}

		return SSIParamValueList.parseParams(recv.toByteArray());
	}

	/**
	 * デバイスのパラメータを初期化する
	 * 
	 * @return
	 */
	public synchronized boolean paramDefaults() {
		// PARAM_DEFAULTS resets the engine, so initDeviceParam then sends again the settings that
		// connect put in place.
		if (!mProtocol.sendPacket(MotorolaCommand.PARAM_DEFAULTS)) {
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
		return mProtocol.sendPacket(MotorolaCommand.SCAN_ENABLE);
	}

	public synchronized boolean scanDisable() {
		return mProtocol.sendPacket(MotorolaCommand.SCAN_DISABLE);
	}

	public synchronized boolean sleep() {
		return mProtocol.sendPacket(MotorolaCommand.SLEEP);
	}

	public synchronized boolean isDecode() {
		return mProtocol.isDecoding();
	}

	/**
	 * The decoding flag is set only after postPacket returns without throwing.
	 */
	public synchronized boolean startDecode() {
		try {
			mProtocol.postPacket(MotorolaCommand.START_DECODE);
		} catch (Exception ex) {
			IxrivanLog.e(TAG, "ERROR. Failed to send start decode", ex);
			return false;
		}

		mProtocol.setDecoding(true);
		return true;
	}

	public synchronized boolean stopDecode() {
		// The flag is cleared before STOP_DECODE is posted, so it stays false even if the post
		// throws. When not decoding, nothing is sent and the call returns true.
		if (mProtocol.isDecoding()) {
			mProtocol.setDecoding(false);

			try {
				mProtocol.postPacket(MotorolaCommand.STOP_DECODE);
			} catch (Exception ex) {
				IxrivanLog.e(TAG, "ERROR. Failed to send stop decode", ex);
				return false;
			}
		}

		return true;
	}

	public synchronized boolean wakeUp() {
		// Writes a single zero byte straight through write rather than sendPacket.
		return mProtocol.write(new byte[1]);
	}

	/**
	 * 現在使われている文字セットを取得する
	 * 
	 * @return 現在使われている文字セット
	 */
	public String getCharSetName() {
		// Delegates to the protocol object and, unlike the command methods, is not synchronized.
		return mProtocol.getCharSetName();
	}

	/**
	 * 文字セットを設定する
	 * 
	 * @param charsetName
	 *            設定したい文字セットの名前
	 * @return 成功したらtrue、そうでないとfalse
	 */
	public boolean setCharSetName(String charsetName) {
		return mProtocol.setCharSetName(charsetName);
	}
}
