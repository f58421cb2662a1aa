/*
 * Runs timed IP log captures on a Looper thread. A start message replaces any pending expiry with
 * one due after 60000 ms plus the extra delay passed in. It then keeps the device awake, starts a
 * mobile log and runs a ping test. A stop message, or the expiry, stops the log with the saved
 * token and resets it. The token is a static field, so every instance shares one running capture.
 */
package com.motorola.bach.modemstats;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class IplogRecordHandler extends Handler {

    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String TAG = "ModemStatsIplogRecord";

    static final int MSG_RECORD_IPLOG_START = 6;
    static final int MSG_RECORD_IPLOG_STOP = 7;
    private static final int MSG_RECORD_IPLOG_EXPIRED = 8;
    private static final int TIME_TO_RECORD_IPLOG = 60000;

    private Context mContext = null;
    private ModemStatsUtils mModemStatsUtils = null;

    IplogRecordHandler(Looper looper, Context context) {
        super(looper);
        mContext = context;
        mModemStatsUtils = ModemStatsUtils.getInstance(context);
    }

    @Override
    public void handleMessage(Message msg) {
        if (DEBUG) Log.d(TAG, "handleMessage msg.what=" + msg.what);

        switch (msg.what) {
            case MSG_RECORD_IPLOG_START:
                // msg.obj must be an Integer with the extra delay in milliseconds. For example,
                // 30000 makes the capture expire after 90000 ms.
                Integer extra = (Integer) msg.obj;
                // Removing the old expiry first lets a repeated start extend the capture instead
                // of stopping it at the earlier deadline.
                if (hasMessages(MSG_RECORD_IPLOG_EXPIRED)) {
                    removeMessages(MSG_RECORD_IPLOG_EXPIRED);
                }
                // The expiry message carries false as its object, so a log stopped by timeout is
                // not saved.
                sendMessageDelayed(obtainMessage(MSG_RECORD_IPLOG_EXPIRED, false),
                        TIME_TO_RECORD_IPLOG + extra);

                DataStallDetectUtils.keepAlive(mContext);

                token = DataStallDetectUtils.getInstance().startLog(ConnectivityManager.TYPE_MOBILE);
                DataStallDetectUtils.pingTest(2, DataStallDetectUtils.getPingServer(), 5);
                break;
            case MSG_RECORD_IPLOG_EXPIRED:
                if (DEBUG) Log.d(TAG, "timer for log expired");
                // fall through
            case MSG_RECORD_IPLOG_STOP:
                if (hasMessages(MSG_RECORD_IPLOG_EXPIRED)) {
                    removeMessages(MSG_RECORD_IPLOG_EXPIRED);
                }
                // For a stop message, the sender's Boolean decides whether the log is kept.
                Boolean needSave = (Boolean) msg.obj;
                DataStallDetectUtils.getInstance().stopLog(token, needSave);
                // Resetting to -1 marks that no capture is running until the next start.
                token = -1;
                break;
            default:
                break;
        }
    }

    private static int token = -1;
}
