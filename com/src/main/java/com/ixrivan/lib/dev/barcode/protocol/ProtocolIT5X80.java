/*
 * Drives a two-way link to a 2D scanner over an IDevice's streams: start() takes the streams and
 * starts a Watcher thread and a DataRecvThread that polls input, turns bytes into text and hands
 * it to analyze(). While decoding is set, text ending in RES_DECODE is reported to the listener as
 * one barcode and decoding is cleared; otherwise an ACK or NAK reply completes the command that
 * sendPacket is waiting on. sendPacket arms CommandResponse and the watch clock, writes the
 * command, then blocks until the receive thread delivers a reply, the Watcher declares a timeout
 * or stop() releases it. start() must run before any send, because the send methods use the
 * receive thread and response object it creates.
 */
package com.ixrivan.lib.dev.barcode.protocol;

import android.os.SystemClock;

import com.ixrivan.lib.dev.barcode.honeywell.HoneywellCommand;
import com.ixrivan.lib.dev.barcode.honeywell.type.Barcode2dType;
import com.ixrivan.lib.dev.event.Scan2dEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.comm.IDevice;
import com.ixrivan.lib.util.HexDump;
import com.ixrivan.lib.util.StringUtil;
import com.ixrivan.lib.util.SysUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ProtocolIT5X80 {
  private static final String TAG = ProtocolIT5X80.class.getSimpleName();
  private static final boolean DEBUG = true;

  private Scan2dEventListener mListener;
  private DataRecvThread mRecvThread;
  private Watcher mWatcher;
  private CommandResponse mCommandResponse;

  private IDevice mDevice;
  private InputStream mReader;
  private OutputStream mWriter;

  /**
   * Read by the receive thread on every chunk; set through setDecoding and cleared by analyze once
   * a barcode has been reported, so one enable yields one decode event.
   */
  private volatile boolean decoding;
  /**
   * Charset used to turn received bytes into text; it starts as the platform default and returns
   * to it when the Menu command "DEFALT." is sent.
   */
  private String charSetName;

  public ProtocolIT5X80(IDevice device, Scan2dEventListener listener) {
    mListener = listener;
    mRecvThread = null;
    mWatcher = null;
    mCommandResponse = null;
    mDevice = device;
    mReader = null;
    mWriter = null;
    decoding = false;
    charSetName = Charset.defaultCharset().name();
  }

  /**
   * decoding is cleared before the threads start, so the first bytes read are treated as command
   * replies. The streams are fetched here each time, since stop() closes them.
   */
  public void start() {
    synchronized (this) {
      decoding = false;
    }

    mReader = mDevice.getInputStream();
    mWriter = mDevice.getOutputStream();

    mCommandResponse = new CommandResponse();

    mWatcher = new Watcher();
    mWatcher.start();

    mRecvThread = new DataRecvThread();
    mRecvThread.start();
  }

  public void stop() {
    // The watcher is interrupted first, and a sender still waiting is released, since no timeout
    // can end its wait any more. Stopping the receive thread closes the device streams.
    if (mWatcher != null) {
      mWatcher.cancel();
      mWatcher = null;
    }

    if (mCommandResponse != null) {
      mCommandResponse.cancel();
    }

    if (mRecvThread != null) {
      mRecvThread.cancel();
      mRecvThread = null;
    }
  }

  public boolean isDecoding() {
    synchronized (this) {
      return decoding;
    }
  }

  public void setDecoding(boolean enabled) {
    synchronized (this) {
      decoding = enabled;
    }
  }

  public String getCharSetName() {
    synchronized (this) {
      return charSetName;
    }
  }

  /**
   * Only names that Charset.isSupported accepts are stored; any other name is logged, false is
   * returned and the current charset stays.
   */
  public boolean setCharSetName(String charsetName) {
    if (!Charset.isSupported(charsetName)) {
      IxrivanLog.e(TAG, "setCharSetName(%s) Failed to not supported", charsetName);
      return false;
    }

    charSetName = charsetName;
    return true;
  }

  /**
   * Synchronized, so only one command waits for its reply at a time. On success the reply, cut
   * before its last '.', is appended to recv. False comes from a failed write, a timeout, or an
   * empty reply, which is also what a wait released by stop() yields.
   */
  public synchronized boolean sendPacket(HoneywellCommand cmd, String params, StringBuilder recv) {
    if (cmd == HoneywellCommand.Menu && params.equals("DEFALT.")) {
      charSetName = Charset.defaultCharset().name();
    }

    // Arming comes before the write because analyze only treats ACK or NAK as a reply while
    // isWait() is true; a reply read before arming would be consumed and dropped.
    mCommandResponse.setReqCommand(params);

    if (!postPacket(cmd, params)) {
      IxrivanLog.e(TAG, "ERROR. Failed to send pakcet(" + cmd + ", " + params + StringUtil.dump(params) + ")");
      return false;
    }

    // The Watcher checks only every 500 ms, so with the default 3000 ms the timeout fires after
    // roughly 3000 to 3500 ms of silence.
    watchStart();
    mCommandResponse.waitResponse();

    if (mCommandResponse.isTimeout()) {
      IxrivanLog.e(TAG, "ERROR. Failed to send packet(" + cmd + ", " + params + StringUtil.dump(params) + ") - Timeout");
      return false;
    }

    String recvData = mCommandResponse.getRecv();
    if (recvData.isEmpty()) {
      IxrivanLog.e(TAG, "ERROR. Failed to send packet(" + cmd + ", " + params + StringUtil.dump(params) + ") - No Reponse");
      return false;
    }

    recv.append(recvData);
    return true;
  }

  public synchronized boolean postPacket(HoneywellCommand cmd) {
    return postPacket(cmd, null);
  }

  /**
   * The text sent is the command prefix followed by params; with null params only the prefix goes
   * out.
   */
  public synchronized boolean postPacket(HoneywellCommand cmd, String params) {
    String data = cmd.getPrefix();
    if (params != null) {
      data += params;
    }

    try {
      mRecvThread.write(data);
      return true;
    } catch (IOException e) {
      IxrivanLog.e(TAG, "ERROR. Failed to post packet", e);
      return false;
    }
  }

  /**
   * Sends text as is, with no command prefix and no wait for a reply.
   */
  public synchronized boolean write(String data) {
    try {
      mRecvThread.write(data);
      return true;
    } catch (IOException e) {
      IxrivanLog.e(TAG, "ERROR. Failed to write data", e);
      return false;
    }
  }

  /**
   * Owns both directions of the stream: write is synchronized on this thread object, so concurrent
   * callers never interleave bytes.
   */
  private class DataRecvThread extends Thread {
    private static final int MAX_BUFFER_SIZE = 8192;

    /**
     * RES_DECODE ends a decoded barcode; RES_ACK and RES_NAK are two-character replies ending in
     * '.'.
     */
    private final String RES_DECODE = new String(new byte[] {0x0d, 0x0a, 0x03});
    private final String RES_ACK = new String(new byte[] {0x06, '.'});
    private final String RES_NAK = new String(new byte[] {0x15, '.'});

    private boolean isAliveThread = false;

    @SuppressWarnings("unused")
    public DataRecvThread() {}

    public synchronized void write(String data) throws IOException {
      try {
        if (mWriter != null) {
          if (DEBUG) {
            IxrivanLog.d(TAG, "SEND. " + StringUtil.dump(data));
          }
          // Outgoing text is encoded with the platform default charset, whichever charSetName is
          // set.
          mWriter.write(data.getBytes());
        }
      } catch (IOException ex) {
        IxrivanLog.e(TAG, "ERROR. Failed to write send data", ex);
        throw ex;
      }
    }

    /**
     * Closing the streams first lets a read in progress fail so the loop can end; the join then
     * waits for run() to finish.
     */
    public synchronized void cancel() {
      stopThread();

      if (isAlive()) {
        if ((mReader != null) || (mWriter != null)) {
          try {
            join();
          } catch (Exception ex) {
            IxrivanLog.e(TAG, "ERROR. Failed to join data receive thread.", ex);
          }
        }
      }

      IxrivanLog.i(TAG, "INFO. Cancel data receive thread");
    }

    /**
     * Also called from run() on any exception, so one receive failure ends the loop and closes
     * both streams.
     */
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

    @Override
    public void run() {
      IxrivanLog.i(TAG, "INFO. Start data receive thread");

      int receiveBytes = 0;
      int readSize = 0;
      byte[] recvBuffer = new byte[MAX_BUFFER_SIZE];
      String recv = "";
      String totalRecv = "";
      byte[] backupBuffer = new byte[MAX_BUFFER_SIZE];
      int backupPos = 0;

      isAliveThread = true;
      while (isAliveThread) {
        try {
          // Input is polled every 10 ms through available() instead of blocking in read.
          if (mReader.available() == 0) {
            SysUtil.sleep(10);
            continue;
          }
          receiveBytes = mReader.read(recvBuffer, 0, MAX_BUFFER_SIZE);
          IxrivanLog.d(TAG, "RECV. [%s]", HexDump.dump(recvBuffer, 0, receiveBytes));

          // In decode mode the raw bytes pile up in backupBuffer and the whole buffer is converted
          // again each time, so a multi-byte character split across reads comes out whole; in
          // command mode each chunk is converted alone and appended.
          if (decoding) {
            System.arraycopy(recvBuffer, 0, backupBuffer, backupPos, receiveBytes);
            backupPos += receiveBytes;
            recv = new String(backupBuffer, 0, backupPos, charSetName);
            totalRecv = recv;
          } else {

            recv = new String(recvBuffer, 0, receiveBytes, charSetName);
            totalRecv += recv;
          }
          if (receiveBytes > 0) {
            // analyze returns how many characters it consumed; only the tail after them is kept.
            // For example a totalRecv of 10 characters with readSize 6 keeps the last 4, and 0
            // keeps everything until more arrives.
            readSize = analyze(totalRecv);

            if (readSize > 0) {
              if (readSize < totalRecv.length()) {
                IxrivanLog.e(TAG, " readsize   totalRecv length :::: " + readSize + ", " + totalRecv.length());
                totalRecv = totalRecv.substring(readSize);
                // The decoded bytes are spent too, so the next decode starts afresh.
                backupPos = 0;
              } else {
                totalRecv = "";
                backupPos = 0;
              }
            }
          }

        } catch (Exception e) {
          IxrivanLog.e(TAG, "ERROR. Failed to receive data...", e);
          stopThread();
        }
      }

      IxrivanLog.i(TAG, "INFO. Stop data receive thread");
    }

    private int analyze(String data) {
      int pos = -1;
      int readSize = 0;
      String recv = "";

      boolean isCompositeCode = false;
      if (DEBUG) {
        IxrivanLog.d(TAG, "DEBUG. Analyze [" + StringUtil.dump(data) + "]");
      }

      // / For Decode Mode
      if (decoding) {
        // When the last terminator ends the data, all of it is consumed and split at each
        // terminator, and more than one piece marks a composite code. When text follows it,
        // everything up to and including that terminator forms the barcode and the rest stays in
        // data.
        while ((pos = data.lastIndexOf(RES_DECODE)) >= 0) {
          if (data.length() <= (pos + RES_DECODE.length())) {

            int offset = 0;
            readSize = data.length();

            while (true) {
              offset = data.indexOf(RES_DECODE, 0);

              if (offset < 0) {
                IxrivanLog.e(TAG, "offset is null  ");
                data = "";
                break;
              }

              if (data.length() > offset + RES_DECODE.length()) {
                recv += data.substring(0, offset);
                data = data.substring(offset + RES_DECODE.length() + 1);
                isCompositeCode = true;
              } else {
                recv = recv + data;
                data = "";
                break;
              }
            }
          } else {
            recv = data.substring(0, pos + RES_DECODE.length());
            data = data.substring(pos + RES_DECODE.length());
            readSize = recv.length();
          }

          // Clearing decoding here sends later bytes down the command-reply path until decoding is
          // enabled again.
          synchronized (this) {
            decoding = false;
          }

          Barcode2dType type;
          if (isCompositeCode) {
            type = Barcode2dType.ComCode;
          } else {
            // Outside composite codes the first character selects the symbology.
            type = Barcode2dType.valueOf(recv.charAt(0));
          }

          // The barcode is the text between the leading type character and the terminator; a recv
          // of 7 characters ending in the 3-character terminator yields characters 1 to 3.
          String barcode = recv.substring(1, recv.length() - RES_DECODE.length());

          mListener.onDecodeEvent(type, barcode);
        }

        return readSize;
      }

      // Replies are only matched while a sender waits; otherwise the whole input counts as
      // consumed and is discarded.
      if (mCommandResponse.isWait()) {
        while (true) {
          // ACK is searched before NAK, so when both are present the ACK reply wins.
          if ((pos = data.indexOf(RES_ACK, pos)) >= 0) {
            if (data.length() >= (pos + RES_ACK.length())) {
              recv = data.substring(0, pos + RES_ACK.length());
              data = data.substring(pos + RES_ACK.length());
            } else {
              recv = data;
              data = "";
            }
          } else if ((pos = data.indexOf(RES_NAK, pos)) >= 0) {
            if (data.length() >= (pos + RES_NAK.length())) {
              recv = data.substring(0, pos + RES_NAK.length());
              data = data.substring(pos + RES_NAK.length());
            } else {
              recv = data;
              data = "";
            }
          } else {
            break;
          }

          readSize = recv.length();

          // watchReset stops the Watcher from timing out the command that has just been answered.
          SysUtil.sleep(50);
          watchReset();
          // Only the trailing '.' and what follows are cut, so the reply keeps its ACK or NAK
          // character and the caller can tell them apart.
          if ((pos = recv.lastIndexOf(".")) >= 0) {
            recv = recv.substring(0, pos);
          }
          mCommandResponse.setResponse(recv);
        }
      } else {
        if (DEBUG) {
          IxrivanLog.e(TAG, "++++++++++++++++++++++++++++");
        }
        readSize = data.length();
      }

      return readSize;
    }
  }

  /**
   * Timeout in milliseconds. At zero or below the Watcher resets the clock without signalling a
   * timeout, so a sender waits until a reply or stop().
   */
  private int timeout = DEFAULT_TIMEOUT;
  private static final int DEFAULT_TIMEOUT = 3000;

  public synchronized int getTimeout() {
    return timeout;
  }

  public synchronized void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  /**
   * Shared between the sender, the receive thread and the Watcher; volatile so each thread sees
   * the latest clock start and state.
   */
  private volatile long watchingTime = 0;
  private volatile boolean isRunning = false;

  private void watchStart() {
    if (DEBUG) {
      IxrivanLog.d(TAG, "DEBUG. Watching Start!!!");
    }
    watchingTime = SystemClock.elapsedRealtime();
    isRunning = true;
  }

  private void watchReset() {
    if (DEBUG) {
      IxrivanLog.d(TAG, "DEBUG. Watching Reset!!!");
    }
    watchingTime = SystemClock.elapsedRealtime();
    isRunning = false;
  }

  private boolean isWatching() {
    return isRunning;
  }

  private long watchElapsed() {
    return SystemClock.elapsedRealtime() - watchingTime;
  }

  /**
   * Wakes every 500 ms and, while a command is being watched, signals a timeout once more than
   * timeout milliseconds have passed since watchStart.
   */
  private class Watcher extends Thread {
    private static final long WATCHER_SLEEP_TIME = 500;

    @Override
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

        if (isWatching()) {
          long elapsed = watchElapsed();
          if (DEBUG) {
            IxrivanLog.d(TAG, "DEBUG. Watching [" + elapsed + ", " + timeout + "]");
          }
          if (elapsed > timeout) {
            if (timeout > 0) {
              mCommandResponse.setTimeout();
            }
            watchReset();
          }
        }
      }
    }

    /**
     * Only interrupts the sleep; it does not wait for the thread to end.
     */
    public void cancel() {
      interrupt();

      if (DEBUG) {
        IxrivanLog.d(TAG, "DEBUG. Stop Watching Thread");
      }
    }
  }

  /**
   * Holds the one outstanding request: the sender waits on this object's monitor, and the receive
   * thread, the Watcher or stop() clears isWaitResponse and notifies it.
   */
  private class CommandResponse {
    private String send = "";
    private String recv = "";
    private volatile boolean isWaitResponse = false;
    private boolean isTimeout = false;

    @SuppressWarnings("unused")
    public CommandResponse() {}

    public void setReqCommand(String send) {
      this.send = send;
      this.recv = "";
      this.isWaitResponse = true;
      this.isTimeout = false;
    }

    public void waitResponse() {
      try {
        IxrivanLog.i(TAG, "INFO. waitResponse()");
        // setReqCommand armed the wait; a reply that came before this point has ended it already.
        synchronized (this) {
          while (isWaitResponse) {
            wait();
          }
        }
      } catch (InterruptedException ex) {
        IxrivanLog.e(TAG, "ERROR. Fialed to wait " + send + " command response", ex);
      }
    }

    /**
     * A reply arriving when nobody waits, such as after a timeout, is logged and ignored.
     */
    public void setResponse(String recv) {
      IxrivanLog.i(TAG, "INFO. setResponse()");

      if (isWaitResponse) {
        this.recv = recv;
        isTimeout = false;
        isWaitResponse = false;
        synchronized (this) {
          notifyAll();
        }
      } else {
        IxrivanLog.e(TAG, "ERROR. Failed to setResponse(" + send + ")");
      }
    }

    /**
     * Marks the wait as timed out with an empty reply, which sendPacket reports as a timeout.
     */
    public void setTimeout() {
      if (isWaitResponse) {
        recv = "";
        isTimeout = true;
        isWaitResponse = false;
        synchronized (this) {
          notifyAll();
        }
      } else {
        IxrivanLog.e(TAG, "ERROR. Failed to setTimeout(" + send + ")");
      }
    }

    /**
     * Releases the sender without marking a timeout; recv stays empty, so sendPacket returns false
     * as if no reply came.
     */
    public void cancel() {
      if (isWaitResponse) {
        isWaitResponse = false;
        synchronized (this) {
          notifyAll();
        }
      }
    }

    public synchronized boolean isWait() {
      return isWaitResponse;
    }

    public synchronized String getSend() {
      return send;
    }

    public synchronized String getRecv() {
      return recv;
    }

    public synchronized boolean isTimeout() {
      return isTimeout;
    }
  }

}
