/*
 * Reacts to the system shutdown broadcast by stopping the scanner manager and releasing the wake
 * lock. Other broadcast actions are ignored.
 */
package com.ixrivan.lib.dev.boradcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrivan.lib.dev.ScanManager;
import com.ixrivan.lib.diagnostics.IxrivanLog;
import com.ixrivan.lib.util.SysUtil;

/**
 * DeviceBroadCastReceiver class
 */
public class DeviceBroadCastReceiver extends BroadcastReceiver {

    /** The tag. */
    private String TAG;

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.TAG = DeviceBroadCastReceiver.class.getSimpleName();
        String type = intent.getAction();
        if (type.equals(Intent.ACTION_SHUTDOWN)) {
            IxrivanLog.d(TAG, "SkyChatEventReceiver received ACTION_SHUTDOWN");
            IxrivanLog.d(TAG, "+++ onDestroy");
            // Scanning is stopped before the wake lock is released. The closing log line is
            // written before IxrivanLog.shutdown, which is the last call, so every log call in
            // this method comes before it.
            ScanManager.finish();
            SysUtil.wakeUnlock();
            IxrivanLog.d(TAG, "--- onDestroy");
            IxrivanLog.shutdown();
        }
    }
}
