/*
 * Drives a barcode scanner over an IDevice's streams using a framed byte protocol. Outgoing
 * commands are wrapped between ESC and CR. A background receive thread splits incoming bytes into
 * STX-framed decode results, single-byte ACK/NAK replies and CR-terminated parameter data. Decode
 * results go to the listener, and replies go into a CommandResponse slot, on which sendPacket
 * blocks until a reply, a timeout or a cancel arrives. A Watcher thread posts TIME_OUT once more
 * than timeout ms pass after watchStart with no reply. start must run before any send, because it
 * takes the streams and creates the slot and both threads; stop tears them down and closes the
 * streams.
 */
package com.ixrivan.lib.dev.barcode.protocol;

import android.os.SystemClock;

import com.ixrivan.lib.dev.barcode.opticon.OpticonCommand;
import com.ixrivan.lib.dev.barcode.opticon.type.OpticonBarcodeType;
import com.ixrivan.lib.dev.event.ScanOpticonEventListener;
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
import java.util.Locale;

/**
 * Every send method is synchronized on this instance, so only one command uses the single
 * CommandResponse slot at a time.
 */
public class ProtocolOpticon {
    private static final String TAG = ProtocolOpticon.class.getSimpleName();
    private static final boolean DEBUG = true;

    private IDevice mDevice;
    private ScanOpticonEventListener mListener;
    /**
     * Holds the pending request and its reply. It is created in start, so it must exist before any
     * postPacket or sendPacket call.
     */
    private CommandResponse mCommandResponse;
    private DataRecvThread mRecvThread;
    private Watcher mWatcher;
    /**
     * Taken from the device in start and closed and nulled in stop; the receive thread reads and
     * writes through these same fields.
     */
    private InputStream mReader;
    private OutputStream mWriter;

    // ---------------------------
    // Special characters
    // ---------------------------
    private static final byte STX = (byte) 0x02;
    private static final byte ETX = (byte) 0x03;
    private static final byte ACK = (byte) 0x06;
    private static final byte NAK = (byte) 0x15;
    private static final byte CR = (byte) 0x0d;
    /**
     * Outgoing frames begin with ESC and end with CR, and CR also ends incoming parameter replies.
     */
    private static final byte ESC = (byte) 0x1b;

    // ---------------------------------
    // Timeout
    // ---------------------------------
    private static final int DEFAULT_TIMEOUT = 3 * 1000;

    /**
     * Reply timeout in milliseconds, read by Watcher on each poll. A value of 0 or less never
     * posts TIME_OUT, so a waiting sendPacket ends only on a reply or a cancel.
     */
    private int timeout = DEFAULT_TIMEOUT;

    /**
     * Realtime stamp taken when a frame is sent, or 0 when no reply is being timed. It is volatile
     * because the sending thread sets it while the receive and watcher threads reset and read it.
     */
    private volatile long watchingTime = 0;
    /**
     * Set false by the receive thread each time a decode frame arrives.
     */
    private volatile boolean decoding ;
    private String charSetName;
    /**
     * Charset used to turn label bytes into barcode text; setCharSetName can replace it.
     */
    private static final String DEFAULT_CHARSET = "GB18030";

    /**
     * Only stores the device and listener; streams and threads are left alone until start.
     */
    public ProtocolOpticon(IDevice device, ScanOpticonEventListener listener) throws IOException {
        mListener = listener;
        mDevice = device;
        mRecvThread = null;
        mCommandResponse = null;
        mWatcher = null;
        charSetName = DEFAULT_CHARSET;
    }

    /**
     * mCommandResponse is created before either thread starts, because both the watcher and the
     * receive thread post replies into it.
     */
    public void start() {
        IxrivanLog.i(TAG, "INFO. Start Opticon Protocol");
        mReader = mDevice.getInputStream();
        mWriter = mDevice.getOutputStream();
        mCommandResponse = new CommandResponse();
        mWatcher = new Watcher();
        mWatcher.start();
        mRecvThread = new DataRecvThread();
        mRecvThread.start();
    }

    /**
     * The threads are stopped before the streams are closed. Cancelling mCommandResponse releases
     * a caller blocked in sendPacket, which then finds the reply unchanged and takes the switch's
     * default branch.
     */
    public void stop() {
        IxrivanLog.i(TAG, "INFO. Stop Opticon Protocol");
        if (mWatcher != null) {
            mWatcher.cancel();
            mWatcher = null;
        }

        if (mRecvThread != null) {
            mRecvThread.cancel();
            mRecvThread = null;
        }

        if (mCommandResponse != null) {
            mCommandResponse.cancel();
        }

        // DataRecvThread.cancel has already closed these streams. They are closed again here and
        // the fields nulled, so a later write becomes a no-op.
        if (mWriter != null) {
            try {
                mWriter.flush();
                mWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mWriter = null;
        }

        if (mReader != null) {
            try {
                mReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mReader = null;
        }
    }

    public boolean isDecoding(){
        synchronized (this){
            return decoding;
        }
    }

    public void setDecoding(boolean isDecoding){
        synchronized (this){
            decoding = isDecoding;
        }

    }

    public String getCharSetName(){
        synchronized (this){
            return  charSetName;
        }
    }

    /**
     * Names the runtime cannot load are rejected and the current charset is kept. A new name
     * applies to the next decode frame that analyze converts.
     */
    public boolean setCharSetName(String charsetName){
        if(!Charset.isSupported(charsetName)) {
            IxrivanLog.e(TAG, String.format(Locale.US, "%s is not supported!",charsetName));
            return false;
        }else {
            charSetName = charsetName;
            return true;
        }
    }


    /**
     * Arms the response slot for cmd, then writes the frame without waiting; any reply arrives
     * later through the receive thread. It returns false only when the write throws.
     */
    public synchronized boolean postPacket(OpticonCommand cmd) {
        byte[] packet = cmd.toBytes();
        mCommandResponse.setReqCommand(cmd);
        // The two extra bytes hold the ESC prefix and the CR suffix, so a 3-byte command becomes a
        // 5-byte frame.
        ByteBuffer buf = ByteBuffer.allocate(packet.length + 2);
        buf.put(ESC);
        if (packet != null) {
            buf.put(packet);
        }
        buf.put(CR);
        byte[] sendData = buf.array();

        try {
            mRecvThread.write(sendData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Frames raw bytes the same way but leaves the response slot untouched, so a caller expecting
     * a reply must arm it first, as sendPacket does.
     */
    public synchronized boolean postPacket(byte[] packet) {
        ByteBuffer buf = ByteBuffer.allocate(packet.length + 2);
        buf.put(ESC);
        if (packet != null) {
            buf.put(packet);
        }
        buf.put(CR);
        byte[] sendData = buf.array();

        try {
            mRecvThread.write(sendData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public synchronized boolean sendPacket(OpticonCommand cmd) {
        return sendPacket(cmd, cmd.toBytes(), null);
    }

    public synchronized boolean sendPacket(OpticonCommand cmd, ByteArrayOutputStream resData) {
        return sendPacket(cmd, cmd.toBytes(), resData);
    }

    /**
     * Raw bytes are sent as a PARAM_REQUEST. CR-terminated parameter data is then stored without
     * ending the wait, and the later ACK, which keeps that data, ends it.
     */
    public synchronized boolean sendPacket(byte[] packet) {
        return sendPacket(OpticonCommand.PARAM_REQUEST, packet, null);
    }

    /**
     * Blocking send: arms the slot for cmd, writes the frame, starts the timeout clock and waits
     * for ACK, NAK, TIME_OUT or a cancel.
     */
    public synchronized boolean sendPacket(OpticonCommand cmd, byte[] packet,
                                           ByteArrayOutputStream resData) {

        // Arming must come before the write, because the receive thread's setResponse calls are
        // dropped unless isWaitResponse is already true.
        mCommandResponse.setReqCommand(cmd);
        postPacket(packet);
        // The clock starts after the write, so the timeout counts from the send; an ACK or NAK
        // resets it in analyze.
        watchStart();
        IxrivanLog.e(TAG, "+ waitResponse");
        mCommandResponse.waitResponse();
        IxrivanLog.e(TAG, "- waitResponse");
        OpticonCommand resCmd = mCommandResponse.getResCommand();
        // TIME_OUT comes from Watcher, and RECV_ACK and RECV_NAK come from analyze. UNKNOWN is
        // left after stop, or after unexpected data cancels the wait, and it falls to default.
        switch (resCmd) {
            case RECV_ACK:
                break;
            case RECV_NAK:
                IxrivanLog.e(TAG,
                        String.format(Locale.US, "ERROR. Failed to send packet (%s,  [%s]) - response NAK", cmd.toString(), HexDump.dump(packet)));
                return false;
            case TIME_OUT:
                IxrivanLog.e(TAG,
                        String.format(Locale.US, "ERROR. Failed to send packet (%s,  [%s]) - Timeout", cmd.toString(), HexDump.dump(packet)));
                if (packet == OpticonCommand.TRANSMIT_SW_VERSION.toBytes()){
                    IxrivanLog.e(TAG, "ACK is disabled??");
                    break;
                }else
                {
                    return false;
                }
            default:
                IxrivanLog.e(TAG, "resCmd : "+resCmd.toString());
                break;
        }

        // Bytes are copied only when the caller passed a stream and the reply carried data. For an
        // ACK to an ordinary command, that data is the single ACK byte.
        if (resData != null) {
            if (mCommandResponse.isResData()) {
                // Reset first so the stream holds only this reply and none of its earlier
                // contents.
                resData.reset();

                try {
                    resData.write(mCommandResponse.getResData());
                    resData.flush();
                } catch (IOException ex) {
                    IxrivanLog.e(TAG,
                            String.format(Locale.US, "ERROR. Failed to send packet [%s]", HexDump.dump(packet)));
                    return false;
                }
            }
        }

        return true;
    }





    public synchronized int getTimeout() {
        return timeout;
    }

    /**
     * Watcher reads the field on every poll, so the new value also applies to a wait already in
     * progress.
     */
    public synchronized void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * One-slot mailbox between the sending thread and the receive and watcher threads.
     * setReqCommand clears the last reply and opens the wait, and the first setResponse with a
     * non-null command closes it and wakes the waiter.
     */
    private class CommandResponse {
        private OpticonCommand reqCmd;
        private OpticonCommand resCmd;
        private byte[] resData;
        private volatile boolean isWaitResponse;

        public CommandResponse() {
            reqCmd = OpticonCommand.UNKNOWN;
            resCmd = OpticonCommand.UNKNOWN;
            resData = null;
            setIsWaitResponse(false, "CommandResponse");
        }

        public void setReqCommand(OpticonCommand cmd) {
            reqCmd = cmd;
            resCmd = OpticonCommand.UNKNOWN;
            resData = null;
            setIsWaitResponse(true, "setReqCommand");
        }

        public OpticonCommand getReqCommand() {
            return reqCmd;
        }

        /**
         * Blocks on this object's monitor until isWaitResponse turns false. An interrupt ends the
         * wait early and leaves the reply as it was.
         */
        public void waitResponse() {
            try {                
               IxrivanLog.i(TAG, "INFO. waitResponse()");
               // setReqCommand armed the wait; a reply that came before this point has ended it.
               synchronized (this) {
                  while (isWaitResponse) {
                     wait();
                  }
               }
            } catch (InterruptedException ex) {
               IxrivanLog.e(TAG,"ERROR. Fialed to wait " + reqCmd + " command response",ex);
            }
        }

        /**
         * Ignored unless a wait is open. A null cmd is stored but does not end the wait.
         */
        public void setResponse(OpticonCommand cmd) {
            if (isWaitResponse) {
                resCmd = cmd;
                if (cmd != null) {
                    // The flag is cleared before notifyAll, so a woken waiter's loop sees false
                    // and returns, and a waiter that has not yet reached wait never blocks.
                    setIsWaitResponse(false, "setResponse");
                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            } else {
                IxrivanLog.e(TAG, "ERROR. Failed to setResponse(" + cmd + ")");
            }
        }

        public void setResponse(byte[] recvData) {
            setResponse(null, recvData);
        }

        /**
         * Data is stored while the wait stays open, and each call overwrites resData, so only the
         * latest data is kept. Only a non-null cmd ends the wait.
         */
        public void setResponse(OpticonCommand cmd, byte[] recvData) {
            if (isWaitResponse) {
                if (recvData != null) {
                    resData = recvData;
                } else {
                    resData = null;
                }

                if (cmd != null) {
                    resCmd = cmd;
                    setIsWaitResponse(false, "setResponse 2");
                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            } else {
                IxrivanLog.e(TAG, "ERROR. Failed to setResponse(" + cmd + ")");
            }
        }

        /**
         * Ends an open wait without setting resCmd, so the waiter reads whatever value was there
         * before.
         */
        public void cancel() {
            if (isWaitResponse) {
                setIsWaitResponse(false, "cancel");
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }

        public synchronized boolean isWait() {
            return isWaitResponse;
        }

        public synchronized OpticonCommand getResCommand() {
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

        private void setIsWaitResponse(boolean waiting, String caller) {
            isWaitResponse = waiting;
        }
    }


    /**
     * Data receive thread
     */
    private class DataRecvThread extends Thread {
        /**
         * Size of the receive buffer; parseLabelLength bounds label lengths so a whole decode
         * frame fits in it.
         */
        private static final int MAX_BUFFER_SIZE = 4 * 1024;
        private boolean isAliveThread = false;

        public DataRecvThread() {
        }

        /**
         * Synchronized on the thread object so concurrent writes do not interleave. With a null
         * writer the call does nothing, and a failing write is logged and rethrown so that
         * postPacket returns false.
         */
        public synchronized void write(byte[] buffer) throws IOException {
            try {
                if (mWriter != null) {

                    IxrivanLog.d(TAG, String.format(Locale.US, "SEND. [%s]", HexDump.dump(buffer)));
                    mWriter.write(buffer);
                }
            } catch (IOException ex) {
                IxrivanLog.e(TAG, "ERROR. Failed to write send data", ex);
                throw ex;
            }
        }

        /**
         * Closing the streams in stopThread lets a pending read fail; join then waits for run to
         * leave its loop.
         */
        public synchronized void cancel() {
            stopThread();

            // Wait for the thread to die
            if (this.isAlive() && (mReader != null || mWriter != null)) {
                try {
                    join();
                } catch (Exception ex) {
                    IxrivanLog.e(TAG, "ERROR. Failed to join data receive thread.", ex);
                }
            }

            IxrivanLog.i(TAG, "INFO. Cancel data receive thread");
        }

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
            // Bytes collect in recvBuffer from index 0 up to totalReceiveBytes. analyze consumes
            // each complete frame at the front and shifts the rest down, so a partial frame waits
            // for more reads. available() is polled every 10 ms so that read is called only when
            // bytes are waiting.
            int receiveBytes = 0;
            int totalReceiveBytes = 0;
            byte[] recvBuffer = new byte[MAX_BUFFER_SIZE];

            IxrivanLog.i(TAG, "INFO. Start data receive thread");
            isAliveThread = true;

            while (isAliveThread) {
                try {
                    if (mReader.available() == 0) {
                        SysUtil.sleep(10);
                        continue;
                    }

                    // Each read appends after the bytes already held and is limited to the free
                    // space; with 10 bytes held, at most 4086 more are read.
                    receiveBytes = mReader.read(recvBuffer, totalReceiveBytes, MAX_BUFFER_SIZE
                            - totalReceiveBytes);

                    IxrivanLog.d(TAG,
                            String.format(Locale.US, "RECV. [%s] - [%d, %d]",
                                    HexDump.dump(recvBuffer, totalReceiveBytes, receiveBytes), receiveBytes, totalReceiveBytes));

                    if (receiveBytes > 0) {
                        totalReceiveBytes += receiveBytes;

                        // Several frames from one read are handled in turn, and the loop stops
                        // when the leftover bytes are empty or incomplete.
                        while (isAnalyzable(recvBuffer, totalReceiveBytes)) {
                            totalReceiveBytes = analyze(recvBuffer, totalReceiveBytes);
                            IxrivanLog.d(TAG,"Analyze, totalReceiveBytes :"+totalReceiveBytes);
                        }
                        // A full buffer that holds no frame is dropped, so that reading goes on.
                        if (totalReceiveBytes == MAX_BUFFER_SIZE) {
                            totalReceiveBytes = 0;
                        }
                    }
                } catch (Exception ex) {
                    // Any read or parse failure closes the streams and ends the loop; the thread
                    // is not restarted.
                    IxrivanLog.e(TAG, "ERROR. Failed to receive data...", ex);
                    stopThread();
                }
            }

            IxrivanLog.i(TAG, "INFO. Stop data receive thread");
        }


        /**
         * The first byte decides what a complete frame at the front of the buffer must look like.
         */
        private boolean isAnalyzable(byte[] buf, int size) {
            if (size < 1) {
                return false;
            }

            boolean bRet = false;
            int bytesToReceive = 0;

            switch (buf[0]) {
                case STX:
                    if (size < 7) {
                        break;
                    }
                    // Bytes 1 to 6 hold a decimal length; "000012" gives 12, so 1+6+12+1+1 = 21
                    // bytes are needed.
                    int labelLength = parseLabelLength(buf);  // Label Length
                    if (labelLength < 0) {
                        // malformed label length, let analyze() discard the start char
                        bRet = true;
                        break;
                    }
                    bytesToReceive = 1 + 6 + labelLength + 1 + 1; // start char + label length + Label Data Size + code ID + end char
                    if (size >= bytesToReceive) {
                        bRet = true;
                    }
                    break;
                // ACK and NAK are one byte long, so any buffer that starts with them is complete.
                case ACK:
                case NAK:
                    bRet = true;
                    break;
                default:
                    // Other data is complete once a CR is present, and a single byte is never
                    // treated as enough.
                    if (size <= 1) {
                        break;
                    }

                    for (int i = 0; i < size; i++) {
                        if (buf[i] == CR) {
                            bRet = true;
                            break;
                        }
                    }
                    break;
            }

            return bRet;
        }

        /**
         * Reads the six characters after STX as a decimal count. It returns -1 for text that is
         * not a number, for negative values, and for values above 4096-9 = 4087, the most that
         * fits in the buffer alongside STX, the length digits, the code ID and the end char.
         */
        private int parseLabelLength(byte[] buf) {
            try {
                int length = Integer.parseInt(new String(buf, 1, 6));
                if (length < 0 || length > MAX_BUFFER_SIZE - (1 + 6 + 1 + 1)) {
                    return -1;
                }
                return length;
            } catch (NumberFormatException ex) {
                return -1;
            }
        }

        /**
         * Consumes one frame from the front of buf and acts on it. It then moves the remaining
         * bytes to index 0 and returns their count; copyPos counts the consumed bytes.
         */
        private int analyze(byte[] buf, int size) {
            ByteBuffer reader = null;
            int dataLength = 0;
            byte[] len = new byte[6];

            byte[] data = null;
            byte codeID = 0 ;
            String barcode = "";

            int copyPos = 0;
            int copyLength = 0;

            byte[] responseData = null;

            reader = ByteBuffer.wrap(buf, 0, size);

            switch (reader.get()) {
                // start char
                case STX:
                    dataLength = parseLabelLength(buf);
                    if (dataLength < 0) {
                        IxrivanLog.e(TAG,
                                String.format(Locale.US, "ERROR. Invalid label length [%s]", HexDump.dump(buf, 0, Math.min(size, 7))));
                        // Only the STX is dropped, so the next call starts at the following byte
                        // and handles it by its own first-byte rule.
                        copyPos = 1;
                        break;
                    }
                    synchronized (this){decoding = false;}


                    // 1 char(stx) + 6 char(dataLength) + data + 1 char(code ID)
                    reader.get(len);
                    // For a 5-byte label the reads cover 1+6+5+1 bytes, and the ETX skip brings
                    // copyPos to 14, the same count isAnalyzable required.
                    data = new byte[dataLength];

                    copyPos = 1;
                    copyPos += len.length;

                    reader.get(data);
                    copyPos += data.length;

                    codeID = reader.get();
                    copyPos++;
                    copyPos++; // the end char(etx), just skip the char

                    OpticonBarcodeType type = OpticonBarcodeType.valueOf(codeID);
                    try {
                        // If the charset is rejected here, barcode stays empty and the listener
                        // still receives the event.
                        barcode = new String(data,charSetName);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mListener.onDecodeEvent(type,(char)0x78, barcode);

                    break;

                case ACK:
                    copyPos = 1;
                    // Clearing watchingTime stops Watcher from counting this wait toward a
                    // timeout.
                    watchReset();
                    // For a parameter request, the ACK ends the wait and keeps the parameter bytes
                    // already stored. For any other command, the ACK byte itself becomes the reply
                    // data.
                    if(mCommandResponse.reqCmd == OpticonCommand.PARAM_REQUEST){
                        mCommandResponse.setResponse(OpticonCommand.RECV_ACK);
                    }else {
                        responseData = new byte[1];
                        System.arraycopy(buf, 0, responseData, 0, 1);
                        mCommandResponse.setResponse(OpticonCommand.RECV_ACK,responseData);
                    }

                    break;

                case NAK:
                    copyPos = 1;
                    watchReset();
                    responseData = new byte[1];
                    System.arraycopy(buf, 0, responseData, 0, 1);
                    mCommandResponse.setResponse(OpticonCommand.RECV_NAK,responseData);

                    break;

                default:
                    // i ends just past the first CR; for "AB\r", i is 3, and responseData takes
                    // i-1 = 2 bytes, leaving out the CR.
                    int i = 0;
                    for (i = 0; i < size; i++) {
                        if (buf[i] == CR) {
                            i++;
                            break;
                        }
                    }
                    // Outside a parameter request the data has no waiting command, so any open
                    // wait is cancelled instead of waiting for a timeout.
                    if (mCommandResponse.reqCmd == OpticonCommand.PARAM_REQUEST){
                        IxrivanLog.d(TAG,"received param data");
                        responseData = new byte[i - 1];

                        System.arraycopy(buf, 0, responseData, 0, responseData.length);

                        IxrivanLog.d(TAG,
                                String.format(Locale.US, "PARAM. [%s]", HexDump.dump(responseData, 0, responseData.length)));

                        mCommandResponse.setResponse(null,responseData);

                    }else {
                        IxrivanLog.e(TAG,
                                String.format(Locale.US, "!!!!! Unknown data received [%s] !!!!!", HexDump.dump(buf, 0, size)));
                        mCommandResponse.cancel();
                    }

                    copyPos += i;
                    break;
            }

            // Any bytes after the consumed frame move to the start; a 14-byte decode frame among
            // 20 held bytes leaves 6, which become the new total.
            copyLength = size - copyPos;
            if (copyLength > 0) {
                System.arraycopy(buf, copyPos, buf, 0, copyLength);
            }
            return copyLength;
        }

        private void addPacketChecksum(ByteBuffer buf) {

        }
        private boolean validatePacketChecksum(ByteBuffer buf, short checksum) {
            return true;
        }




    }

    /**
     * Polls every 500 ms, so TIME_OUT is posted at the first poll after elapsed exceeds timeout,
     * up to about 500 ms late.
     */
    private class Watcher extends Thread {
        private static final long WATCHER_SLEEP_TIME = 500l;

        @Override
        public void run() {
            if (DEBUG) {
               IxrivanLog.d(TAG,"DEBUG. Start Watching Thread");
            }
            while (true) {
                try {
                    Thread.sleep(WATCHER_SLEEP_TIME);
                } catch (InterruptedException ex) {
                    // cancel() interrupts the thread to end watching
                    return;
                }
                
                if (isWatching()) {
                    long elapsed = watchElapsed();
                    
                    if (DEBUG) {
                       IxrivanLog.d(TAG,"DEBUG. Watching ["
                          + elapsed + ", " + timeout + "]");
                    }

                    if (elapsed > timeout) {
                        if (timeout > 0) {
                            mCommandResponse.setResponse(OpticonCommand.TIME_OUT);
                        }

                        // The clock is reset even when timeout is 0 or less, so each watchStart
                        // leads to at most one action past the limit.
                        watchReset();
                    }
                }
            }
         }

         public void cancel() {
            interrupt();
            IxrivanLog.i(TAG, "INFO. Stop Watching Thread");
         }
    }

    private void watchStart() {
       IxrivanLog.d(TAG,"DEBUG. Watching Start!!!");
       // elapsedRealtime is monotonic, so wall-clock changes do not affect the timeout; a stamp of
       // 0 means no reply is being timed.
       watchingTime = SystemClock.elapsedRealtime();
    }

    private void watchReset() {
       IxrivanLog.d(TAG,"DEBUG. Watching Reset!!!");
       watchingTime = 0l;
    }

    private boolean isWatching() {
        if (watchingTime > 0l) {
            return true;
        }

        return false;
    }

    private long watchElapsed() {
        return SystemClock.elapsedRealtime() - watchingTime;
    }
}
