/*
 * Starts the modem stats service once, on the first SIM state change broadcast seen while the SIM
 * reports ready. Later broadcasts are only logged.
 */
package com.motorola.bach.modemstats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class ModemStatsReceiver extends BroadcastReceiver {

    /**
     * This flag is static so it carries across receiver instances. It resets only when the process
     * restarts, which lets the service be started again after that.
     */
    private static boolean mStarted = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
            String simState = intent.getStringExtra("ss");
            log("receive intent android.intent.action.SIM_STATE_CHANGED: " + simState);
            if (!mStarted && TelephonyManager.getDefault().getSimState()
                    == TelephonyManager.SIM_STATE_READY) {
                startModemStatsService(context);
                mStarted = true;
            }
        }
    }

    private void startModemStatsService(Context context) {
        log("startModemStatsService");

        Intent it = new Intent();
        it.setClass(context, ModemStatsService.class);
        context.startService(it);
    }

    private void log(String str) {
        Log.d("ModemStatsReceiver", str);
    }
}
