package com.ixrivan.lib.dev.barcode;

import com.ixrivan.lib.system.IModuleControl;

/**
 * モジュールの制御を定義します。
 *
 */
public abstract class Module implements IModuleControl {

    /**
     * モジュールを接続します。
     *
     * @return
     *        <code>true</code>. 接続に成功<br/>
     *        <code>false</code>. 接続に失敗
     */
    public abstract boolean connect();

    /**
     * モジュールを切断します。
     */
    public abstract void disconnect();

    /**
     * モジュールが接続されているかを返します。
     *
     * @return
     *        <code>true</code>. 接続されている<br/>
     *        <code>false</code>. 接続されていない
     */
    public abstract boolean isConnected();

    /**
     * モジュールコントロール有効/無効を取得します。
     *
     * @return
     *        <code>true</code>. モジュールへアクセス可<br/>
     *        <code>false</code>. モジュールへアクセス不可
     */
    public abstract boolean isAvailable();

}
