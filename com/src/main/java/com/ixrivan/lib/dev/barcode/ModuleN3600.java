/*
 * Controls a 2D barcode engine over a serial port at 115200 baud, building every command and
 * parsing every reply as the N3600 engine type without detecting the engine. The constructor picks
 * the port from the device type and wraps it in a ProtocolIT5X80 that also carries scan events to
 * the listener. connect opens the port and starts the protocol, sends the prefix, suffix and
 * no-read settings, and rejects an engine whose revision reply lacks "N3600". Each menu call
 * appends "." to its command and exchanges one Menu packet, while the trigger calls raise and
 * clear a decoding flag kept in the protocol.
 */
package com.ixrivan.lib.dev.barcode;

import com.ixrivan.lib.dev.barcode.honeywell.HoneywellCommand;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellEngineType;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamMenu;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamName;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValue;
import com.ixrivan.lib.dev.barcode.honeywell.param.HoneywellParamValueList;
import com.ixrivan.lib.dev.barcode.protocol.ProtocolIT5X80;
import com.ixrivan.lib.dev.event.Scan2dEventListener;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.system.ModuleControl;
import com.ixrivan.lib.system.comm.IDevice;
import com.ixrivan.lib.system.comm.SerialPort;
import com.ixrivan.lib.system.device.DeviceManager;
import com.ixrivan.lib.system.device.type.DeviceType;
import com.ixrivan.lib.util.StringUtil;
import com.ixrivan.lib.util.SysUtil;

public class ModuleN3600 extends Module {
    private static final String TAG = ModuleN3600.class.getSimpleName();
    private static final String PORT_NAME_AT911 = "/dev/ttySAC1";
    private static final String PORT_NAME_AT911N = "/dev/ttyS3";
    /**
     * Default port, replaced in the constructor only for the AT911 family of device types.
     */
    private String portName = PORT_NAME_AT911N;
    private static final int B115200 = 115200;
    /**
     * Appended to every menu command sent here, including the revision query.
     */
    private static final String MENU_STORAGE = ".";
    private IDevice mDevice;
    private ProtocolIT5X80 mProtocol;
    /**
     * The initial AT911N is always overwritten in the constructor, and the value is used only to
     * choose the port.
     */
    private DeviceType deviceType = DeviceType.AT911N;

    /**
     * コンストラクタ
     */
    public ModuleN3600(Scan2dEventListener listener) {
        // 機器毎のCOMポートの設定
        deviceType = DeviceManager.getDeviceType();
        // AT911, AT911_HILTI_EU and AT911_HILTI_US share ttySAC1, while AT911N and any other type
        // keep ttyS3.
        switch (deviceType) {
        case AT911_HILTI_EU:
        case AT911_HILTI_US:
        case AT911:
            portName = PORT_NAME_AT911;
            break;
        case AT911N:
            break;
        default:
            break;
        }
        mDevice = new SerialPort(portName, B115200);
        // The protocol is built on the same device object, so connecting and disconnecting mDevice
        // governs the port the protocol talks through.
        mProtocol = new ProtocolIT5X80(mDevice, listener);
    }

    @Override
    public void powerOn() {
        // パワーオン
        try {
            ModuleControl.power2dBarcodeDevice(true);
        } catch (Exception e) {
            // A power failure is only logged, and the return skips the one-second wait, so the
            // caller cannot tell the engine stayed off.
            IxrivanLog.e(TAG, "ERROR. Failed to power on 2D module", e);
            return;
        }
        // 1secのsleepが必要（時間の根拠はわからない）
        SysUtil.sleep(1000);
    }

    @Override
    public void powerOff() {
        // パワーオフ
        try {
            ModuleControl.power2dBarcodeDevice(false);
        } catch (Exception e) {
            // Power-off failures are logged and swallowed.
            IxrivanLog.e(TAG, "ERROR. Failed to power off 2D module", e);
        }
    }

    /**
     * Returns true at once when already connected, without re-sending parameters or re-checking
     * the engine. The protocol starts only after the port opens, and an init failure stops it and
     * closes the port again, as does an engine for which isAvailableEngine is false: it is true
     * only when the revision reply contains "N3600".
     */
    @Override
    public boolean connect() {
        // 既に接続済みの場合
        if (isConnected()) {
            IxrivanLog.d(TAG, "already connected.");
            return true;
        }

        // デバイスとの接続
        if (!mDevice.connect()) {
            IxrivanLog.e(TAG, "ERROR. Failed to connect IT5X80 device");
            return false;
        }

        // プロトコル開始
        mProtocol.start();

        // デバイスパラメータの初期化
        if (!initDeviceParam()) {
            IxrivanLog.e(TAG, "ERROR. Failed to initialize device parameter");
            // Undoes the protocol start above and closes the port, so isConnected is false again
            // and a later connect runs the full sequence.
            disconnect();
            return false;
        }

        // イベント設定のためのウェイト
        SysUtil.sleep(200);

        // 判定コマンドにより応答 = N3600
        if (!isAvailableEngine()) {
            // Same cleanup as a failed init; the settings already sent to the engine are not
            // reverted.
            disconnect();
            return false;
        }
        return true;
    }

    /**
     * Does not check the connection state, which lets connect call it to roll back a partial
     * connect; the protocol is stopped before the port is closed.
     */
    @Override
    public void disconnect() {
        // プロトコル停止（スレッド終了）
        mProtocol.stop();

        // デバイス切断
        mDevice.disconnect();
    }

    @Override
    public boolean isConnected() {
        // Connection state comes from the serial device alone, not from the parameter init or the
        // engine check.
        return mDevice.isConnected();
    }

    @Override
    public boolean isAvailable() {
        return mDevice.isAvailable();
    }

    /**
     * N3600デバイスパラメータの初期化
     *
     * @return 結果
     */
    private boolean initDeviceParam() {
        {
            // Clears all data formats, then sets the prefix, suffix and no-read event. A refused
            // setting fails the init; the result of getMenu is not checked.
            HoneywellParamValue[] params = { //
                new HoneywellParamValue(HoneywellParamName.ClearAllDataFormat),
                new HoneywellParamValue(HoneywellParamName.AddPrefix, "995C80"),
                new HoneywellParamValue(HoneywellParamName.AddSuffix, "990D0A03"),
                new HoneywellParamValue(HoneywellParamName.NoRead, // 読取なし時のイベントを有効化
                        true) };
            HoneywellParamValueList pvList = new HoneywellParamValueList(params);
            // A refused setting here makes connect disconnect and makes menuDefault return false.
            if (!setMenu(pvList)) {
                return false;
            }
        }

        // クリアされたデータフォーマットを読み出す
        {
            HoneywellParamName[] params = {HoneywellParamName.EnterDataFormat};
            // The parsed list is discarded, and a null from a failed exchange does not fail the
            // init.
            getMenu(params);
        }
        return true;
    }

    /**
     * The flag lives in the protocol, raised by triggerActivate and cleared by triggerDeactivate.
     */
    public synchronized boolean isDecode() {
        return mProtocol.isDecoding();
    }

    /**
     * バーコードデコードを開始します。
     *
     * @return
     *        <code>true</code>. バーコードデコード開始成功<br/>
     *        <code>false</code>. バーコードデコード開始失敗
     */
    public synchronized boolean triggerActivate() {
        // The flag is raised before posting and rolled back if the post fails, so isDecode reads
        // false after a failed start.
        mProtocol.setDecoding(true);
        if (!mProtocol.postPacket(HoneywellCommand.TriggerActivate)) {
            mProtocol.setDecoding(false);
            IxrivanLog.e(TAG, "ERROR. Failed to post trigger activate packet");
            return false;
        }
        return true;
    }

    /**
     * バーコードデコードを終了します。
     *
     * @return
     *        <code>true</code>. バーコードデコード終了成功<br/>
     *        <code>false</code>. バーコードデコード終了失敗
     */
    public synchronized boolean triggerDeactivate() {
        // When no decode is running, nothing is sent and the call still returns true.
        if (mProtocol.isDecoding()) {
            // The flag is cleared before posting and stays cleared even when the post fails and
            // false is returned.
            mProtocol.setDecoding(false);
            if (!mProtocol.postPacket(HoneywellCommand.TriggerDeactivate)) {
                IxrivanLog.e(TAG, "ERROR. Failed to post trigger deactivate packet");
                return false;
            }
        }
        return true;
    }

    /**
     * パラメータを設定します。
     *
     * @param params 設定パラメータのリスト
     *
     * @return
     *        <code>true</code>. パラメータ設定成功<br/>
     *        <code>false</code>. パラメータ設定失敗
     */
    public synchronized boolean setMenu(HoneywellParamValueList params) {
        // The engine type is fixed to N3600 here, whatever engine replied to the connect check.
        String data = params.getCommand(HoneywellEngineType.N3600) + MENU_STORAGE;
        StringBuilder recv = new StringBuilder();

        // sendPacket fills recv with the reply; a failed exchange returns false without validating
        // anything.
        if (!mProtocol.sendPacket(HoneywellCommand.Menu, data, recv)) {
            IxrivanLog.e(TAG, "ERROR. Failed to set menu(" + data + ")");
            return false;
        }

        // 設定結果の判定
        return params.validate(recv.toString(), HoneywellEngineType.N3600);
    }

    /**
     * パラメータを取得します。
     *
     * @param names 取得パラメータのパラメータ名列
     *
     * @return 制御パラメータのリスト (失敗時 <code>null</code>)
     */
    public synchronized HoneywellParamValueList getMenu(HoneywellParamName[] names) {
        // The query string is built from the requested names for the N3600 engine type.
        String data = HoneywellParamMenu.getQueryMenu(names, HoneywellEngineType.N3600) + MENU_STORAGE;
        StringBuilder recv = new StringBuilder();

        // null marks a failed exchange, distinguishing it from a parsed but possibly empty list.
        if (!mProtocol.sendPacket(HoneywellCommand.Menu, data, recv)) {
            IxrivanLog.e(TAG, "ERROR. Failed to get menu(" + data + ")");
            return null;
        }

        // 応答をパース（リスト取得）
        return HoneywellParamValueList.parseParams(recv.toString(), HoneywellEngineType.N3600);

    }

    /**
     * 入力可能な値域を表すパラメータ値を取得します。
     *
     * @param names 取得パラメータのパラメータ名列
     *
     * @return 制御パラメータのリスト (失敗時 <code>null</code>)
     */
    public synchronized HoneywellParamValueList getMenuRange(HoneywellParamName[] names) {
        // The request differs from getMenu in using getRangeMenu, and the parse differs only in
        // the extra false argument.
        String data = HoneywellParamMenu.getRangeMenu(names, HoneywellEngineType.N3600) + MENU_STORAGE;
        StringBuilder recv = new StringBuilder();

        if (!mProtocol.sendPacket(HoneywellCommand.Menu, data, recv)) {
            IxrivanLog.e(TAG, "ERROR. Failed to get menu range(" + data + ")");
            return null;
        }

        // 応答をパース（リスト取得）
        return HoneywellParamValueList.parseParams(recv.toString(), false, HoneywellEngineType.N3600);
    }

    /**
     * モジュールのデフォルト制御をします。
     *
     * @return
     *        <code>true</code>. デフォルト制御成功<br/>
     *        <code>false</code>. デフォルト制御失敗
     */
    public synchronized boolean menuDefault() {
        HoneywellParamValueList paramList = new HoneywellParamValueList();
        paramList.add(HoneywellParamName.Default);
        // If the default command is refused, the wait and the re-initialisation are both skipped.
        if (!setMenu(paramList)) {
            IxrivanLog.e(TAG, "ERROR. Failed to default menu");
            return false;
        }

        {
            // デフォルト設定後の待機
            SysUtil.sleep(1000);
        }

        // デバイスパラメータの初期化
        if (!initDeviceParam()) {
            // Reached after a fixed 1000 ms wait; a true result means the prefix, suffix and
            // no-read settings were accepted again by setMenu, as during connect.
            IxrivanLog.e(TAG, "ERROR. Failed to initalize device parameter");
            return false;
        }
        return true;
    }

    /**
     * Revisionを取得します。
     *
     * @return Revision (失敗時 空文字)
     */
    public synchronized String getRevision() {
        StringBuilder recv = new StringBuilder();
        String param = HoneywellParamName.Revision.getTag() + MENU_STORAGE;

        // The same revision query as isAvailableEngine, but the raw reply is not logged here.
        if (!mProtocol.sendPacket(HoneywellCommand.Menu, param, recv)) {
            IxrivanLog.e(TAG, "ERROR. Failed to request revision");
            return "";
        }

        String resData = recv.toString();
        // The reply is split into CRLF lines, then line index 3 is split on ": " and field 2 is
        // returned. A failed send, or a reply without that line and field, gives an empty string.
        String[] data = resData.split("\r\n");
        // Example: a reply whose fourth line is "K: V: R" splits into three fields and returns
        // "R"; a fourth line "K: V" gives only two fields and an empty string.
        String[] fields = 3 < data.length ? data[3].split(": ") : new String[0];
        if (2 < fields.length) {
            return fields[2];
        }
        return "";
    }

    /**
     * プロトコルにセットされている文字セットを取得します。
     *
     * @return 文字セット名
     */
    public String getCharSetName() {
        // Not synchronized, so it can run while a menu exchange holds the lock.
        return mProtocol.getCharSetName();
    }

    /**
     * プロトコルで使用する文字セットを設定します。
     *
     * @param charsetName 文字セット
     *
     * @return
     *        <code>true</code>. 文字セットの設定に成功<br/>
     *        <code>false</code>. 文字セットの設定に失敗
     */
    public boolean setCharSetName(String charsetName) {
        // The protocol's own result is returned unchanged.
        return mProtocol.setCharSetName(charsetName);
    }

    /**
     * 接続しているエンジンがこのデバイスが対応しているかのチェックを行います。
     */
    private synchronized boolean isAvailableEngine()
    {
        // A failed exchange counts as an unsupported engine, so connect disconnects.
        StringBuilder recv = new StringBuilder();
        String param = HoneywellParamName.Revision.getTag() + MENU_STORAGE;

        if (!mProtocol.sendPacket(HoneywellCommand.Menu, param, recv)) {
            IxrivanLog.e(TAG, "ERROR. Failed to request revision");
            return false;
        }

        String resData = recv.toString();

        IxrivanLog.d(TAG, "DEBUG. [" + StringUtil.dump(resData) + "]");

        // A plain substring test, so "N3600" anywhere in the reply passes.
        if (resData.contains("N3600")) {
            IxrivanLog.i(TAG, "INFO. This engine is N3600");
            return true;
        }

        IxrivanLog.e(TAG, "ERROR. This engine is not N3600");
        return false;
    }
}
