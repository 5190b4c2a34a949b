package com.ixrivan.lib.dev.barcode.protocol;

import android.os.SystemClock;

import com.ixrivan.lib.dev.barcode.motorola.MotorolaCommand;
import com.ixrivan.lib.dev.barcode.motorola.MotorolaMsgSrc;
import com.ixrivan.lib.dev.barcode.motorola.MotorolaReasonCode;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIBarcodeType;
import com.ixrivan.lib.dev.barcode.motorola.type.SSIEventType;
import com.ixrivan.lib.dev.event.ScanSSIEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.comm.IDevice;
import com.ixrivan.lib.util.HexDump;
import com.ixrivan.lib.util.SysUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * <h1>Ixrivan Program Spec</h1>
 * It is a SSI protocol helper class for Motorola decoders.
 * <ul>
 * <i>Fixed variables</i>
 * <li>SE955_HEADER_LENGTH = 4;
 * <li>SE955_CHECKSUM_LENGTH = 2</li>
 * <li>SE955_RETRANSMIT_SUBSEQUENT = 1</li>
 * <li>SE955_CONTINUE_INTERMEDIATE = 2
 * <li>SE955_CHANGE_PERMANENT = 8
 * <li>DEBUG = true
 * <li>SEND_WAKEUP = true
 * <li>DEFAULT_TIMEOUT = 3000;
 * <li>WATCHER_SLEEP_TIME = 500L;
 * </ul>
 * <dl>
 * <dt>
 * [Listener]</dt>
 * <dd><b>mListener</b> - Listener for SSI event</dd>
 * <dt>
 * [Thread]</dt>
 * <dd><b>mRecvThread</b> - Thread for DataRecvThread</dd>
 * <dd><b>mWatcher</b> - Thread for Watcher</dd>
 * <dt>
 * [CommandResponse]</dt>
 * <dd><b>mCommandResponse</b> - Response of SSI device command</dd>
 * <dt>
 * [Device]</dt>
 * <dd><b>mDevice</b> - Device providing the streams</dd>
 * <dt>
 * [Stream: Motorola]</dt>
 * <dd><b>mReader</b> - Inputstream of device for SSI command</dd>
 * <dd><b>mWriter</b> - Outputstream of device for SSI command</dd>
 * <dt>
 * [Default]</dt>
 * <dd><b>decoding</b> - Status of flag for deocding</dd>
 * <dd><b>DEFAULT_TIMEOUT</b> - Default timeout for SSI device command reposne.</dd>
 * <dd><b>timeout</b> - Timeout for SSI device command reposne.</dd>
 * <dd><b>watchingTime</b> - Start time of current watch.</dd>
 * <dt>
 * [LastStatus]</dt>
 * <dd><b>mLastStatus</b> - LastStatus of the process</dd>
 * <dt>
 * [BackupData]</dt>
 * <dd><b>mBackupDataByte</b> - BackupData of BytBuffer</dd>
 * <dd><b>mBackupDataLength</b> - Length of the BackupData</dd>
 * </dl>
 * <h2>Inner Class</h2>
 * <ul>
 * <li>CommandResponse - Status of the command response for SSI deocde
 * <li>DataRecvThread - Receive the data when SSI decode data
 * <li>Watcher - Watching the command response to set timeout
 * </ul>
 **/
public class ProtocolMotorola {

	private static final String TAG = "ProtocolSSI";
	private static final int SE955_HEADER_LENGTH = 4;
	private static final int SE955_CHECKSUM_LENGTH = 2;
	/**
	 * Status byte values sent by the host: 8 is the default for every packet, and 1 is added when
	 * retransmitting after a NAK.
	 */
	private static final int SE955_RETRANSMIT_SUBSEQUENT = 1;
	private static final int SE955_CONTINUE_INTERMEDIATE = 2;
	private static final int SE955_CHANGE_PERMANENT = 8;

	private static final boolean DEBUG = true;
	private static final boolean SEND_WAKEUP = true;

	private static final byte[] BNR = { (byte) 0x42, (byte) 0x4E, (byte) 0x52 };

	// Listener
	private ScanSSIEventListener mListener;

	// Thread
	private DataRecvThread mRecvThread;
	private Watcher mWatcher;

	private CommandResponse mCommandResponse;
	// Device
	private IDevice mDevice;
	private InputStream mReader;
	private OutputStream mWriter;

	private boolean decoding;

	// OpenCharSetName
	private String charSetName;

	private static final int DEFAULT_TIMEOUT = 3000;
	private int timeout = DEFAULT_TIMEOUT;
	private volatile long watchingTime = 0;

	/**
	 * Constructor. Create a SSI protocol helper.
	 * 
	 * @param device
	 *            SSI device for send data
	 * @param listener
	 *            Event listener
	 */
	public ProtocolMotorola(IDevice device, ScanSSIEventListener listener) {

		// Listener
		mListener = listener;

		// Receive Thread
		mRecvThread = null;

		// Watcher
		mWatcher = null;

		// Command Wait
		mCommandResponse = null;

		mDevice = device;
		mReader = null;
		mWriter = null;

		// Decode Status
		decoding = false;

		charSetName = Charset.defaultCharset().name();
	}

	/**
	 * start.
	 * <p>
	 * Opens the device streams and starts the watcher and receive threads.
	 * </p>
	 */
	public void start() {
		IxrivanLog.i(TAG, "INFO. Start SSI Protocol");

		// Reset for decoding
		synchronized (this) {
			decoding = false;
		}

		// Stream
		mReader = mDevice.getInputStream();
		// start() must run before any send, because postPacket and write go through mRecvThread,
		// which is created here.
		mWriter = mDevice.getOutputStream();

		// Command Response
		mCommandResponse = new CommandResponse();

		// Watcher
		mWatcher = new Watcher();
		// mCommandResponse is created before both threads because each of them delivers results
		// into it.
		mWatcher.start();

		// Receive thread (Analyze data)
		mRecvThread = new DataRecvThread();
		mRecvThread.start();
	}

	/**
	 * stop.
	 * <p>
	 * Stops the watcher and receive threads.
	 * </p>
	 */
	public void stop() {
		IxrivanLog.i(TAG, "INFO. Stop SSI Protocol");

		if (mWatcher != null) {
			mWatcher.cancel();
			mWatcher = null;
		}

		// With the watcher gone no timeout can end a sender's wait, so it is released here.
		if (mCommandResponse != null) {
			mCommandResponse.cancel();
		}

		if (mRecvThread != null) {
			mRecvThread.cancel();
			mRecvThread = null;
		}
	}

	/**
	 * isDecoding.
	 * <p>
	 * Get const value of decoding
	 * </p>
	 * 
	 * @return Status of the decode
	 */
	public boolean isDecoding() {
		synchronized (this) {
			return decoding;
		}
	}

	/**
	 * setDecoding.
	 * <p>
	 * Set const value of decoding
	 * </p>
	 * 
	 * @param enabled
	 */
	public void setDecoding(boolean enabled) {
		synchronized (this) {
			decoding = enabled;
		}
	}

	/**
	 * getCharSetName.
	 * <p>
	 * Get const value of charset name
	 * </p>
	 * 
	 * @return const value of charset name
	 */
	public String getCharSetName() {
		synchronized (this) {
			return charSetName;
		}
	}

	/**
	 * setCharSetName.
	 * <p>
	 * Set const value of charset name
	 * </p>
	 * 
	 * @param charsetName
	 *            Name of character set
	 * @return true if the charset is supported and was set
	 */
	public boolean setCharSetName(String charsetName) {
		// Only a supported name is stored, so building barcode strings with it does not fail on an
		// unknown charset.
		if (!Charset.isSupported(charsetName)) {
			IxrivanLog.e(TAG, "setCharSetName(%s) - Failed to not supported", charsetName);
			return false;
		}
		charSetName = charsetName;
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// SEND
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * ACK.
	 * <p>
	 * Send ACK is successed to receive decode result.
	 * </p>
	 * 
	 * @return Result of according to positive
	 */
	private boolean cmdAck() {
		try {
			postPacket(MotorolaCommand.ACK);
		} catch (IOException ex) {
			IxrivanLog.e(TAG, "ERROR. Failed to send ACK", ex);
			return false;
		}
		return true;
	}

	/**
	 * NAK.
	 * <p>
	 * Post NAK with the given reason code to the SSI device.
	 * </p>
	 * 
	 * @return true if the NAK was posted
	 */
	private boolean cmdNak(MotorolaReasonCode reasonCode) {
		try {
			postPacket(MotorolaCommand.NAK, new byte[] { reasonCode.getReasonCode() });
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. cmdNak(%s) - Failed to send NAK", reasonCode.toString());
			return false;
		}
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// PUBLIC: SEND PACKET
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * sendPacket.
	 * <p>
	 * Write data to output buffer for SSI decoder and wait for the response.
	 * Retransmits on timeout, invalid checksum, invalid source message or NAK.
	 * 
	 * @param cmd
	 *            SSI device command
	 * @return SSI Device response
	 */
	public synchronized boolean sendPacket(MotorolaCommand cmd) {
		return sendPacket(cmd, SE955_CHANGE_PERMANENT, null, null);
	}

	/**
	 * sendPacket.
	 * <p>
	 * Write data to output buffer for SSI decoder and copy the response data
	 * into resData.
	 * 
	 * @param cmd
	 *            SSI device command
	 * @param resData
	 *            response data
	 * @return SSI Device response. If true, operator is successfully
	 */
	public synchronized boolean sendPacket(MotorolaCommand cmd, ByteArrayOutputStream resData) {
		return sendPacket(cmd, SE955_CHANGE_PERMANENT, null, resData);
	}

	public synchronized boolean sendPacket(MotorolaCommand cmd, int status) {
		return sendPacket(cmd, status, null, null);
	}

	public synchronized boolean sendPacket(MotorolaCommand cmd, int status, ByteArrayOutputStream resData) {
		return sendPacket(cmd, status, null, resData);
	}

	public synchronized boolean sendPacket(MotorolaCommand cmd, byte[] data) {
		return sendPacket(cmd, SE955_CHANGE_PERMANENT, data, null);
	}

	public synchronized boolean sendPacket(MotorolaCommand cmd, byte[] data, ByteArrayOutputStream resData) {
		return sendPacket(cmd, SE955_CHANGE_PERMANENT, data, resData);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// PRIVATE: WAKEUP & SEND
	// ////////////////////////////////////////////////////////////////////////////////

	private synchronized void sendWakeUp() {
		// Each packet is preceded by a single zero wake-up byte and a 35 ms pause. A failed
		// wake-up write is only logged, and the packet is still sent.
		if (!write(new byte[] { 0x00 })) {
			IxrivanLog.e(TAG, "ERROR. WakeUp failed!");
		}
		SysUtil.sleep(35);
	}

	private synchronized boolean tryToResendPacket(MotorolaCommand cmd, int status, byte[] data) {
		int nMax = 3;
		boolean bRet = false;
		// There are up to three more attempts, so a command is sent at most four times in all. A
		// write error ends the retries at once.
		for (int nRetry = 0; nRetry < nMax; nRetry++) {
			try {
				IxrivanLog.d(TAG, String.format("Try to retransmit... : %d/%d", nRetry + 1, nMax));
				mCommandResponse.setReqCommand(cmd);
				postPacket(cmd, status, data);
				watchStart();
			} catch (IOException e) {
				IxrivanLog.e(TAG, e, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to send packet", cmd.toString(),
						status, HexDump.dump(data));
				return false;
			}

			// Receive response command from decoder
			mCommandResponse.waitResponse();
			// Any other result counts as success, including UNKNOWN after decode data released the
			// wait.
			if (mCommandResponse.getResCommand() != MotorolaCommand.TIMEOUT
					&& mCommandResponse.getResCommand() != MotorolaCommand.INVALID_CHECKSUM
					&& mCommandResponse.getResCommand() != MotorolaCommand.INVALID_SOURCE_MESSAGE
					&& mCommandResponse.getResCommand() != MotorolaCommand.NAK) {
				IxrivanLog.d(TAG, "INFO. Retransmit success");
				bRet = true;
				break;
			}
			IxrivanLog.e(TAG, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to response", cmd.toString(), status,
					HexDump.dump(data));
			bRet = false;
		}
		return bRet;
	}

	public synchronized boolean sendPacket(MotorolaCommand cmd, int status, byte[] data, ByteArrayOutputStream resData) {

		// Restoring parameter defaults also restores the default charset
		if (cmd == MotorolaCommand.PARAM_DEFAULTS) {
			charSetName = Charset.defaultCharset().name();
		}

		// This clears the previous response and raises the waiting flag before posting.
		// setResponse drops any reply that arrives while the flag is down.
		mCommandResponse.setReqCommand(cmd);

		// Post packet
		try {
			postPacket(cmd, status, data);
			watchStart();
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to send packet", cmd.toString(), status,
					HexDump.dump(data));
			return false;
		}

		// Receive response command from decoder
		mCommandResponse.waitResponse();
		// waitResponse has no time limit of its own. It returns when a reply arrives, when the
		// Watcher posts TIMEOUT, or when decode data or stop() releases it.
		switch (mCommandResponse.getResCommand()) {
		case TIMEOUT:
			IxrivanLog.e(TAG, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to timeout", cmd.toString(), status,
					HexDump.dump(data));
			// Retries resend with status 8, whatever status the caller gave.
			if (!tryToResendPacket(cmd, SE955_CHANGE_PERMANENT, data)) {
				return false;
			}
			break;
		case INVALID_CHECKSUM:
			IxrivanLog.e(TAG, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to response invalid checksum",
					cmd.toString(), status, HexDump.dump(data));
			if (!tryToResendPacket(cmd, SE955_CHANGE_PERMANENT, data)) {
				return false;
			}
			break;
		case INVALID_SOURCE_MESSAGE:
			IxrivanLog.e(TAG, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to response invalid source message",
					cmd.toString(), status, HexDump.dump(data));
			if (!tryToResendPacket(cmd, SE955_CHANGE_PERMANENT, data)) {
				return false;
			}
			break;
		case NAK:
			IxrivanLog.e(TAG, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to response NAK", cmd.toString(), status,
					HexDump.dump(data));
			// After a NAK the retransmit bit is added to the status: 8 | 1 = 9.
			if (!tryToResendPacket(cmd, SE955_CHANGE_PERMANENT | SE955_RETRANSMIT_SUBSEQUENT, data)) {
				return false;
			}
			break;
		default:
			break;
		}

		// Response data
		if (resData != null) {
			// resData is left untouched when the reply carries no data.
			if (mCommandResponse.isResData()) {
				resData.reset();
				try {
					resData.write(mCommandResponse.getResData());
					resData.flush();
				} catch (IOException e) {
					IxrivanLog.e(TAG, e, "ERROR. sendPacket(%s, 0x%02X, [%s]) - Failed to invalid response data",
							cmd.toString(), status, HexDump.dump(data));
					return false;
				}
			}
		}

		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// PUBLIC: POST PACKET
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * postPacket.
	 * <p>
	 * Posts a command packet without data to the SSI decoder
	 * </p>
	 * 
	 * @param cmd
	 *            SSI device command
	 */
	public synchronized void postPacket(MotorolaCommand cmd) throws IOException {
		postPacket(cmd, SE955_CHANGE_PERMANENT, null);
	}

	/**
	 * postPacket.
	 * <p>
	 * The operator post data to SSI Decoder
	 * </p>
	 * 
	 * @param cmd
	 *            SSI device command
	 * @param status
	 *            Operation status
	 * @throws IOException
	 *             If an I/O error occurs while writing, this exception is thrown.
	 */
	public synchronized void postPacket(MotorolaCommand cmd, int status) throws IOException {
		postPacket(cmd, status, null);
	}

	/**
	 * postPacket.
	 * <p>
	 * The operator post data to SSI Decoder
	 * </p>
	 * 
	 * @param cmd
	 *            SSI device command
	 * @param data
	 *            Data packet
	 * @throws IOException
	 *             If an I/O error occurs while writing, this exception is thrown.
	 */
	public synchronized void postPacket(MotorolaCommand cmd, byte[] data) throws IOException {
		postPacket(cmd, SE955_CHANGE_PERMANENT, data);
	}

	public synchronized void postPacket(MotorolaCommand cmd, int status, byte[] data) throws IOException {

		// Data length
		int length = SE955_HEADER_LENGTH;
		if (data != null) {
			length += data.length;
		}
		ByteBuffer buf = ByteBuffer.allocate(length + SE955_CHECKSUM_LENGTH);

		// Command packet
		// The length byte counts the header plus the data, but not the two checksum bytes.
		// Example: 3 data bytes give a length of 7 and a 9-byte packet. It is a single byte, so
		// header plus data has to stay within 255.
		buf.put((byte) length); // [0]
		buf.put(cmd.getCode()); // [1]
		buf.put(MotorolaMsgSrc.Host.getCode()); // [2]
		buf.put((byte) status); // [3]
		if (data != null) {
			buf.put(data);
		}

		// Add checksum
		mRecvThread.addPacketChecksum(buf);

		// Post packet
		byte[] sendData = buf.array();

		// WakeUp
		sendWakeUp();

		// Send
		IxrivanLog.d(TAG, "@@@@ DEBUG. SEND. %s [%d]", cmd.toString(), length);

		try {
			mRecvThread.write(sendData);
		} catch (IOException e) {
			IxrivanLog.e(TAG, e, "ERROR. postPacket(%s, 0x%02X, %d) - Failed to post packet", cmd.toString(), status,
					data == null ? 0 : data.length);
			throw e;
		}

	}

	// ////////////////////////////////////////////////////////////////////////////////
	// PUBLIC: WRITE DATA (EXTERNAL)
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * write.
	 * <p>
	 * The operator post data to SSI Decoder
	 * </p>
	 * 
	 * @param data
	 *            Data packet which will by writing
	 */
	public synchronized boolean write(byte[] data) {
		try {
			mRecvThread.write(data);
		} catch (IOException e) {
			IxrivanLog.e(TAG, "ERROR. Failed to write data", e);
			return false;
		}
		return true;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// SET TIMEOUT
	// ////////////////////////////////////////////////////////////////////////////////

	public synchronized int getTimeout() {
		return timeout;
	}

	public synchronized void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// WATCHER
	// ////////////////////////////////////////////////////////////////////////////////

	private void watchStart() {
		if (DEBUG) {
			IxrivanLog.d(TAG, "DEBUG. Watching Start!!!");
		}
		watchingTime = SystemClock.elapsedRealtime();
	}

	private void watchReset() {
		if (DEBUG) {
			IxrivanLog.d(TAG, "DEBUG. Watching Reset!!!");
		}
		watchingTime = 0;
	}

	private boolean isWatching() {
		// A watchingTime of 0 means no command is pending. A start time taken from elapsedRealtime
		// is positive once the device has booted.
		if (watchingTime > 0) {
			return true;
		}
		return false;
	}

	private long watchElapsed() {
		return SystemClock.elapsedRealtime() - watchingTime;
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// THREAD: WATCHER
	// ////////////////////////////////////////////////////////////////////////////////

	private class Watcher extends Thread {

		private static final long WATCHER_SLEEP_TIME = 500L;

		// ////////////////////////////////////////////////////////////////////////////////
		// MAIN
		// ////////////////////////////////////////////////////////////////////////////////

		public void run() {

			if (DEBUG) {
				IxrivanLog.d(TAG, "DEBUG. Start Watching Thread");
			}

			while (true) {
				try {
					Thread.sleep(WATCHER_SLEEP_TIME);
				} catch (InterruptedException e) {
					// interrupted by cancel()
					return;
				}

				// Watch only command request
				if (!isWatching()) {
					continue;
				}

				// Timeout
				long elapsed = watchElapsed();
				if (DEBUG) {
					IxrivanLog.d(TAG, "DEBUG. Watching [" + elapsed + ", " + timeout + "]");
				}
				// The clock is checked every 500 ms, so with the 3000 ms default a TIMEOUT is
				// raised between about 3000 and 3500 ms after sending. A timeout of zero or less
				// only stops watching: no TIMEOUT is posted and the sender keeps waiting.
				if (elapsed > timeout) {
					if (timeout > 0) {
						mCommandResponse.setResponse(MotorolaCommand.TIMEOUT);
					}
					watchReset();
				}
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// STOP
		// ////////////////////////////////////////////////////////////////////////////////

		public void cancel() {
			interrupt();

			if (DEBUG) {
				IxrivanLog.d(TAG, "DEBUG. Stop Watching Thread");
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// CLASS: COMMANDRESPONSE
	// _______________ Command acknowledge interface
	// ______________________________________________________________________
	// ////////////////////////////////////////////////////////////////////////////////

	private class CommandResponse {

		// Request command & Response command
		private MotorolaCommand reqCmd = MotorolaCommand.UNKNOWN;
		private MotorolaCommand resCmd = MotorolaCommand.UNKNOWN;
		private byte[] resData = null;
		private volatile boolean isWaitResponse = false;

		public CommandResponse() {
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// REQUEST COMMAND
		// ////////////////////////////////////////////////////////////////////////////////

		public void setReqCommand(MotorolaCommand cmd) {
			// Resetting resCmd to UNKNOWN means a wait that ends without a response reads as
			// UNKNOWN rather than as the previous command's result.
			reqCmd = cmd;
			resCmd = MotorolaCommand.UNKNOWN;
			resData = null;
			isWaitResponse = true;
		}

		public MotorolaCommand getReqCommand() {
			return reqCmd;
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// RESPONSE COMMAND
		// ////////////////////////////////////////////////////////////////////////////////

		/**
		 * Waits on the protocol's own lock, which the sender holds, so that the receive thread can
		 * send its ACK for decode data meanwhile. setReqCommand armed the wait; a reply that came
		 * before this point has ended it already.
		 */
		public void waitResponse() {
			try {
				IxrivanLog.i(TAG, "INFO. waitResponse()");
				synchronized (ProtocolMotorola.this) {
					while (isWaitResponse) {
						ProtocolMotorola.this.wait();
					}
				}
			} catch (InterruptedException ex) {
				IxrivanLog.e(TAG, "ERROR. Fialed to wait " + reqCmd + " command response", ex);
			}
		}

		public void setResponse(MotorolaCommand cmd) {
			setResponse(cmd, null);
		}

		public void setResponse(MotorolaCommand cmd, byte[] recvData) {
			// A response that arrives with no pending request is logged and dropped, so a late
			// reply after a TIMEOUT does not overwrite it.
			if (isWaitResponse) {
				resCmd = cmd;
				if (recvData != null) {
					resData = recvData;
				} else {
					resData = null;
				}
				isWaitResponse = false;
				synchronized (ProtocolMotorola.this) {
					ProtocolMotorola.this.notifyAll();
				}
			} else {
				IxrivanLog.e(TAG, "ERROR. Failed to setResponse(" + cmd + ")");
			}
		}

		/**
		 * This wakes the waiter without setting a response, so resCmd keeps the UNKNOWN set by
		 * setReqCommand.
		 */
		public void cancel() {
			if (isWaitResponse) {
				isWaitResponse = false;
				synchronized (ProtocolMotorola.this) {
					ProtocolMotorola.this.notifyAll();
				}
			}
		}

		public synchronized boolean isWait() {
			return isWaitResponse;
		}

		public synchronized MotorolaCommand getResCommand() {
			return resCmd;
		}

		public synchronized byte[] getResData() {
			return resData;
		}

		public synchronized boolean isResData() {
			if (resData != null) {
				return true;
			}
			return false;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// THREAD: DATARECVTHREAD
	// ////////////////////////////////////////////////////////////////////////////////

	/**
	 * This thread task is receiving data from the device input stream.
	 */
	private class DataRecvThread extends Thread {

		/**
		 * These match the status byte of decoder packets: 0 is a final packet, 1 a retransmission,
		 * and 2 an intermediate packet of a longer barcode.
		 */
		private static final int STATUS_OK = 0;
		private static final int STATUS_RETRANSMIT = 1;
		private static final int STATUS_CONTINUATION = 2;
		private static final int MAX_BUFFER_SIZE = 4096;
		private byte mLastStatus = STATUS_OK;
		/**
		 * This holds the intermediate barcode parts between packets. Its 4096-byte capacity limits
		 * the size of a multi-packet barcode.
		 */
		private byte[] mBackupDataByte = new byte[MAX_BUFFER_SIZE];
		private int mBackupDataLength = 0;

		// ////////////////////////////////////////////////////////////////////////////////
		// VARIABLE
		// ////////////////////////////////////////////////////////////////////////////////

		private boolean isAliveThread = false;

		public DataRecvThread() {
			isAliveThread = false;
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// PUBLIC: WRITE
		// ////////////////////////////////////////////////////////////////////////////////

		public synchronized void write(byte[] buffer) throws IOException {

			try {
				// With no output stream the data is discarded and no exception is thrown.
				if (mWriter != null) {
					if (DEBUG) {
						IxrivanLog.d(TAG, "SEND. [%s]", HexDump.dump(buffer));
					}
					mWriter.write(buffer);

				}
			} catch (IOException e) {
				IxrivanLog.e(TAG, e, "ERROR. Failed to write send data");
				throw e;
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// CANCEL
		// ////////////////////////////////////////////////////////////////////////////////

		public synchronized void cancel() {

			// The streams are closed first so that a pending read fails and the thread can exit,
			// letting join() return.
			stopThread();

			if (isAlive()) {
				if (mReader != null || mWriter != null) {

					try {
						join();
					} catch (Exception ex) {
						IxrivanLog.e(TAG, "ERROR. Failed to join data receive thread.", ex);
					}

				}
			}

			IxrivanLog.i(TAG, "INFO. Cancel data receive thread");
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// CLOSE STREAM
		// ////////////////////////////////////////////////////////////////////////////////

		private void stopThread() {
			isAliveThread = false;

			try {
				if (mReader != null) {
					mReader.close();
				}
			} catch (Exception ex) {
				IxrivanLog.e(TAG, "ERROR. Failed to close input stream.", ex);
			}
			try {
				if (mWriter != null) {
					mWriter.close();
				}
			} catch (Exception ex) {
				IxrivanLog.e(TAG, "ERROR. Failed to close output stream.", ex);
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// MAIN
		// ////////////////////////////////////////////////////////////////////////////////

		public void run() {
			IxrivanLog.i(TAG, "INFO. Start data receive thread");

			// ////////////////////////////////////////////////
			// Buffer
			// ////////////////////////////////////////////////

			int receiveBytes = 0;
			int totalReceiveBytes = 0;
			byte[] recvBuffer = new byte[MAX_BUFFER_SIZE];

			// ////////////////////////////////////////////////
			// Receive data
			// ////////////////////////////////////////////////

			isAliveThread = true;

			boolean doSkip = true;
			while (isAliveThread) {
				try {

					// Check if it can be read
					if (SEND_WAKEUP) {
						// The thread reads only when bytes are waiting, polling every 10 ms, so
						// the loop re-checks isAliveThread between polls.
						if (mReader.available() == 0) {
							SysUtil.sleep(10);
							continue;
						}
					}

					// Read, Read data and add data piece to packet
					receiveBytes = mReader.read(recvBuffer, totalReceiveBytes, MAX_BUFFER_SIZE
							- totalReceiveBytes);
					IxrivanLog.d(TAG, "RECV. [%s] - [%d, %d]",
							HexDump.dump(recvBuffer, totalReceiveBytes, receiveBytes), receiveBytes,
							totalReceiveBytes);

					IxrivanLog.d(TAG, "receiveBytes : %d, totalReceiveBytes : %d", receiveBytes, totalReceiveBytes);

					// ////////////////////////////////////////////////
					// Check if unknown byte
					// ////////////////////////////////////////////////

					if (SEND_WAKEUP) {
						// A lone byte at the start of the buffer is treated as noise and dropped
						// until multi-byte data has arrived once. After that (doSkip false),
						// single bytes are kept because a packet may arrive in pieces.
						if ((totalReceiveBytes == 0) && (receiveBytes == 1)) {

							// Skip a single leading byte until normal data has been received
							if (doSkip) {
								SysUtil.sleep(10);
								totalReceiveBytes = 0;
								IxrivanLog.e(TAG, String.format("ERROR. unknown byte. recvBuffer[0]: 0x%02X",
										recvBuffer[0]));
								continue;
							}
						}
					}

					// Receive normal data
					if (receiveBytes > 0) {
						if (doSkip) {
							doSkip = false;
							IxrivanLog.i(TAG, "set to false doSkip");
						}
					}

					// New bytes were read in after any earlier partial packet, so the total grows
					// until a full packet is present.
					totalReceiveBytes += receiveBytes;

					// ////////////////////////////////////////////////
					// Analyze received data
					// ////////////////////////////////////////////////

					if (receiveBytes > 0) {

						// ////////////////////////////////////////////////
						// Check if SSI data is available
						// ////////////////////////////////////////////////

						while (isAnalyzable(recvBuffer, totalReceiveBytes)) {
							IxrivanLog.d(TAG, "+ Analyze");
							// One read may hold several packets, so analysis repeats while a
							// complete one sits at the front.
							totalReceiveBytes = analyze(recvBuffer, totalReceiveBytes);
							IxrivanLog.d(TAG, "- Analyze, totalReceiveBytes :" + totalReceiveBytes);
						}
					}

				} catch (Exception e) {
					IxrivanLog.e(TAG, "ERROR. Failed to receive data...", e);
					// Any failure closes both streams and clears isAliveThread, which ends the
					// loop.
					stopThread();
				}
			}

			IxrivanLog.i(TAG, "INFO. Stop data receive thread");
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// ANALYZABLE
		// ////////////////////////////////////////////////////////////////////////////////

		/**
		 * Checks whether the buffer holds a complete packet.
		 * 
		 * @param buf
		 *            received bytes
		 * @param size
		 *            number of valid bytes in buf
		 * @return true if the length byte plus checksum fits within size
		 */

		private boolean isAnalyzable(byte[] buf, int size) {
			if (size <= 0) {
				return false;
			}

			// Check if SSI data is valid
			int recvLen = (buf[0] & 0xFF);
			recvLen += SE955_CHECKSUM_LENGTH;

			if (DEBUG) {
				IxrivanLog.d(TAG, "@@@@ DEBUG. isAnalyzable() - [%d, %d] - [0x%02X]", recvLen, size, buf[0]);
			}
			IxrivanLog.d(TAG, "buf[0]:%02X, recvLen:%d,  size:%d", buf[0], recvLen, size);

			// A packet is complete once its length byte plus two checksum bytes are in the buffer.
			// Example: a first byte of 0x07 needs at least 9 bytes; with only 5 bytes the loop
			// keeps reading.
			if ((buf[0] & 0xFF) + SE955_CHECKSUM_LENGTH <= size) {
				return true;
			} else {
				return false;
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// ANALYZE
		// ////////////////////////////////////////////////////////////////////////////////

		/**
		 * Parses and handles the first packet in the buffer, then moves the
		 * remaining bytes to the front.
		 * 
		 * @param buf
		 *            received bytes
		 * @param size
		 *            number of valid bytes in buf
		 * @return number of bytes remaining in buf
		 */

		private int analyze(byte[] buf, int size) {

			// ////////////////////////////////////////////////
			// Init
			// ////////////////////////////////////////////////

			int length;
			int recvDataLength;
			int copyLength;
			int copyPos;
			byte status;
			byte[] recvData = null;
			short checksum;

			length = 0;
			recvDataLength = 0;
			copyLength = 0;
			copyPos = 0;
			checksum = 0;
			status = 0;
			ByteBuffer reader = null;

			// ////////////////////////////////////////////////
			// Parse command
			// ////////////////////////////////////////////////

			reader = ByteBuffer.wrap(buf, 0, size);

			// Command length
			length = (reader.get() & 0xFF);
			// A length below the 4-byte header cannot start a packet. Only that one byte is
			// dropped, and parsing restarts at the next byte to find the packet boundary again.
			if (length < SE955_HEADER_LENGTH) {
				copyPos = 1;
				copyLength = size - copyPos;
				if (copyLength > 0) {
					System.arraycopy(buf, copyPos, buf, 0, copyLength);
				}
				return copyLength;
			}

			// Command
			MotorolaCommand cmd = MotorolaCommand.valueOf(reader.get());

			// Message source
			MotorolaMsgSrc msgSrc = MotorolaMsgSrc.valueOf(reader.get());

			// Operator Status
			status = reader.get();

			// Command data
			recvDataLength = length - SE955_HEADER_LENGTH;
			if (recvDataLength > 0) {
				recvData = new byte[recvDataLength];
				reader.get(recvData);
			} else {
				recvData = null;
			}

			// Checksum
			checksum = reader.getShort();
			// A bad checksum or a source other than the decoder replaces the command, so the
			// packet's own command is never acted on and its data is dropped.
			if (!validatePacketChecksum(reader, checksum)) {
				IxrivanLog.e(TAG, "ERROR. Failed to invalidate checksum");
				cmd = MotorolaCommand.INVALID_CHECKSUM;
				recvData = null;
			}

			// Source message
			if (msgSrc != MotorolaMsgSrc.Decoder) {
				IxrivanLog.e(TAG, "ERROR. Failed to invalidate messagge source");
				cmd = MotorolaCommand.INVALID_SOURCE_MESSAGE;
				recvData = null;
			}

			// ////////////////////////////////////////////////
			// Response
			// ////////////////////////////////////////////////

			// Reset
			watchReset();

			switch (cmd) {
			case EVENT:
				if ((recvData != null) && (recvData.length > 0)) {
					// Only the first data byte is used as the event type. An event packet with no
					// data is ignored.
					SSIEventType event = SSIEventType.valueOf(recvData[0]);
					if (DEBUG) {
						IxrivanLog.d(TAG, "@@@@ DEBUG. RECV. %s [%d] {%s}", cmd.toString(), length, event.toString());
					}

					// SSI Event
					mListener.onScannerEvent(event);
				}
				break;
			case ACK:
			case NAK:
			case REPLY_REVISION:
			case PARAM_SEND:
			case INVALID_CHECKSUM:
			case INVALID_SOURCE_MESSAGE:
				// The waiting flag is raised before the sender reaches wait(), and a reply that
				// comes first still ends its wait. The 20 ms pause gives the sender time to reach
				// wait().
				if (mCommandResponse.isWait()) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
				mCommandResponse.setResponse(cmd, recvData);

				if (DEBUG) {
					IxrivanLog.d(TAG, "@@@@ DEBUG. RECV. %s [%d] - [%d]", cmd.toString(), length,
							(recvData == null) ? 0 : recvData.length);
				}
				break;

			// Decode data is acknowledged first. Then decoding is cleared and any waiting command
			// is released without a response. That command's result therefore stays UNKNOWN, which
			// sendPacket treats as success.
			case DECODE_DATA:

				// ACK

				cmdAck();

				// ////////////////////////////////////////////////
				// Sending data
				// ////////////////////////////////////////////////

				synchronized (ProtocolMotorola.this) {
					decoding = false;
				}

				// Data packet received
				mCommandResponse.cancel();

				// ////////////////////////////////////////////////
				// Fire event
				// ////////////////////////////////////////////////

				if ((recvData != null) && (recvData.length > 1)) {
					// recvData[0] is the barcode type
					byte b0 = recvData[0];
					IxrivanLog.d(TAG, "BarcodeType: 0x%02X", b0);
					SSIBarcodeType type = SSIBarcodeType.valueOf(b0);
					if (type == null) {
						type = SSIBarcodeType.Unknown;
					}

					// Listener
					// 'P' remains the code identifier unless the general branch below takes it
					// from the packet.
					char codeId = 'P';
					byte[] barcodeByte = null;

					// These symbologies keep the default code identifier
					if (type == SSIBarcodeType.QRCode || type == SSIBarcodeType.MicroQR
							|| type == SSIBarcodeType.Maxicode || type == SSIBarcodeType.Postnet
							|| type == SSIBarcodeType.Planet || type == SSIBarcodeType.PostalJapan
							|| type == SSIBarcodeType.PostalUK || type == SSIBarcodeType.PostalDutch
							|| type == SSIBarcodeType.PostalAustralia
							|| type == SSIBarcodeType.USPS4CBOneCodeInteligentMail
							|| type == SSIBarcodeType.UPUFICSPostal || type == SSIBarcodeType.DataMatrix
							|| type == SSIBarcodeType.HanXin) {
						// After an intermediate packet only the type byte is stripped; otherwise
						// four bytes precede the data. Example: a 10-byte first packet yields 6
						// data bytes.
						if (mLastStatus == STATUS_CONTINUATION) {
							barcodeByte = new byte[recvData.length - 1];
							System.arraycopy(recvData, 1, barcodeByte, 0, recvData.length - 1);
						} else {
							// With fewer than 4 bytes there is nothing past the prefix. The packet
							// is dropped with no event and mLastStatus is left unchanged, but its
							// bytes are still consumed below.
							if (recvData.length < 4) {
								IxrivanLog.e(TAG, "ERROR. DECODE_DATA, invalid data length [%d]", recvData.length);
								break;
							}
							barcodeByte = new byte[recvData.length - 4];
							System.arraycopy(recvData, 4, barcodeByte, 0, recvData.length - 4);
						}
					} else if (type == SSIBarcodeType.MultipacketFormat) {
						// Multipacket data needs at least the outer type, the inner type and the
						// packet count.
						if (recvData.length < 3) {
							IxrivanLog.e(TAG, "ERROR. DECODE_DATA, invalid multipacket length [%d]", recvData.length);
							break;
						}
						barcodeByte = new byte[recvData.length];
						byte[] data = new byte[recvData.length - 1];

						// Ignore the type identifier parsing
						System.arraycopy(recvData, 1, data, 0, recvData.length - 1);

						int currentDataOffset = 0;
						int resultDataOffset = 0;
						int len = 0;

						// The inner type byte replaces the outer one for the event. The code
						// identifier stays 'P'.
						type = SSIBarcodeType.valueOf(data[0]);
						// The count is read as a signed byte, so a value above 0x7F gives a
						// negative count and the loop copies nothing.
						int packetCount = data[1];
						currentDataOffset = 2;

						boolean malformed = false;
						for (int i = 0; i < packetCount; i++) {
							// Ignore code identifier
							currentDataOffset += 2;
							// Each sub-packet is two skipped bytes, then a length byte, then data.
							// A length below 1, or one that runs past the end, marks the whole
							// barcode malformed and no event is fired.
							if (currentDataOffset >= data.length) {
								malformed = true;
								break;
							}
							len = data[currentDataOffset++];
							if (len < 1 || len > data.length - currentDataOffset) {
								malformed = true;
								break;
							}
							System.arraycopy(data, currentDataOffset + 1, barcodeByte, resultDataOffset, len - 1);
							currentDataOffset += len;
							resultDataOffset += len - 1;
						}
						if (malformed) {
							IxrivanLog.e(TAG, "ERROR. DECODE_DATA, invalid multipacket data");
							break;
						}
						// The text is exactly the parts joined.
						barcodeByte = Arrays.copyOf(barcodeByte, resultDataOffset);
					} else {
						// All other symbologies are laid out as [type][code identifier][data].
						// Example: a 12-byte packet gives 10 data bytes, and the code identifier
						// comes from byte 1.
						barcodeByte = new byte[recvData.length - 2];
						codeId = (char) recvData[1];
						System.arraycopy(recvData, 2, barcodeByte, 0, recvData.length - 2);
					}

					boolean appending = (status == STATUS_CONTINUATION)
							|| (status == STATUS_OK && mLastStatus == STATUS_CONTINUATION);
					// An intermediate or final packet that would overflow the 4096-byte backup
					// buffer discards the whole partial barcode. The continuation state is reset
					// and no event is fired.
					if (appending && barcodeByte.length > mBackupDataByte.length - mBackupDataLength) {
						IxrivanLog.e(TAG, "ERROR. DECODE_DATA, continuation data exceeds buffer size");
						mBackupDataLength = 0;
						mBackupDataByte = new byte[MAX_BUFFER_SIZE];
						mLastStatus = STATUS_OK;
						break;
					}

					switch (status) {
					case STATUS_RETRANSMIT:
						IxrivanLog.i(TAG, "INFO. DECODE_DATA, Subsequent transmission. Skip it.");
						break;
					case STATUS_CONTINUATION:
						IxrivanLog.i(TAG, "INFO. DECODE_DATA, Intermediate packet.");
						break;
					case STATUS_OK:
						IxrivanLog.i(TAG, "INFO. DECODE_DATA, OK.");
						break;
					}
					// Only a final packet (status 0) fires a decode event. Status 2 is stored in
					// the backup buffer, and status 1 is logged and otherwise ignored.
					if (status == STATUS_OK) {
						String barcodeData = "";
						// A final packet that follows intermediate ones is appended to them before
						// the text is built.
						if (mLastStatus == STATUS_CONTINUATION) {

							System.arraycopy(barcodeByte, 0, mBackupDataByte, mBackupDataLength, barcodeByte.length);

							// If the charset cannot be used, the event still fires, carrying an
							// empty string.
							try {
								barcodeData = new String(mBackupDataByte, 0, mBackupDataLength + barcodeByte.length, charSetName);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							mListener.onDecodeEvent(type, codeId, barcodeData);
						} else {
							try {
								barcodeData = new String(barcodeByte, 0, barcodeByte.length, charSetName);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							mListener.onDecodeEvent(type, codeId, barcodeData);
						}
						mBackupDataLength = 0;
						mBackupDataByte = new byte[MAX_BUFFER_SIZE];

						mLastStatus = STATUS_OK;
					} else if (status == STATUS_CONTINUATION) {
						System.arraycopy(barcodeByte, 0, mBackupDataByte, mBackupDataLength, barcodeByte.length);

						mBackupDataLength += barcodeByte.length;
					}
					// Records this packet's status so the next packet knows whether it continues a
					// barcode. It overrides the reset to 0 just above.
					mLastStatus = status;
				}
				break;
			default:
				break;
			}

			// ////////////////////////////////////////////////
			// Update remain buffer
			// ////////////////////////////////////////////////

			// Update current position
			copyPos = length + SE955_CHECKSUM_LENGTH;
			// The packet takes length + 2 bytes whichever branch ran. The leftover bytes move to
			// index 0 so the next packet starts there. Example: size 20 with length 7 leaves 11
			// bytes.
			copyLength = size - copyPos;

			// Update buffer
			if (copyLength > 0) {
				System.arraycopy(buf, copyPos, buf, 0, copyLength);
			}

			// Return size of remain buffer
			return copyLength;
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// PRIVATE: ADD SERIAL PORT PACKET CHECKSUM
		// ////////////////////////////////////////////////////////////////////////////////

		/**
		 * Add packet checksum.
		 * <p>
		 * Appends the two's complement of the byte sum of the packet.
		 * 
		 * @param buf
		 *            Packet buffer to append the checksum to
		 */
		private void addPacketChecksum(ByteBuffer buf) {

			byte[] data = buf.array();

			// ////////////////////////////////////////////////
			// Variable
			// ////////////////////////////////////////////////

			int i;
			short sum = 0;
			short checkSum = 0;

			// ////////////////////////////////////////////////
			// Checksum
			// ////////////////////////////////////////////////

			for (i = 0; i < data.length; i++) {
				// The two checksum slots are still zero when this runs, so summing the whole array
				// gives the same result as summing only the header and data.
				sum += data[i] & 0xFF;
			}
			// The checksum is the two's complement of the byte sum, so the sum plus the checksum
			// is 0 modulo 0x10000. Example: bytes summing to 0x01F0 give a checksum of 0xFE10.
			checkSum = (short) (~sum + 1);

			// ////////////////////////////////////////////////
			// Assign checksum
			// ////////////////////////////////////////////////

			buf.putShort(checkSum);
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// CHECKSUM
		// ////////////////////////////////////////////////////////////////////////////////

		private boolean validatePacketChecksum(ByteBuffer buf, short checksum) {

			byte[] data = buf.array();

			// ////////////////////////////////////////////////
			// Variable
			// ////////////////////////////////////////////////

			int i;
			short sum = 0;
			short dstCheckSum = 0;
			// After getShort the position is length + 2, so this sums exactly the bytes before the
			// checksum. The packet always starts at index 0 because analyze moves leftover bytes
			// to the front.
			int length = buf.position() - SE955_CHECKSUM_LENGTH; // minus checksum position

			// ////////////////////////////////////////////////
			// Checksum
			// ////////////////////////////////////////////////

			for (i = 0; i < length; i++) {
				sum += data[i] & 0xFF;
			}
			dstCheckSum = (short) (~sum + 1);

			// ////////////////////////////////////////////////
			// Compare checksum
			// ////////////////////////////////////////////////

			if (dstCheckSum == checksum) {
				return true;
			} else {
				return false;
			}
		}
	}
}
