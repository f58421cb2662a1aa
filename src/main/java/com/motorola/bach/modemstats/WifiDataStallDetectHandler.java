/*
 * Debounces Wi-Fi link events and runs a staged data-stall check on the handler's looper. Code-1
 * events count link toggles and push a delayed code-10 detection two minutes past the latest
 * toggle, while a ten-minute code-9 window starts detection at once when more than ten toggles
 * arrive. Codes 2, 4 and 5 cancel pending work and end a detection in progress. Code 10 probes the
 * DHCP gateway, then the DHCP DNS servers, then configured server sets, and on a stall broadcasts
 * an intent whose cause bits come from the gateway and DNS results. mDetecting,
 * mShortIntervalToggle and the static token carry state between these messages.
 */
package com.motorola.bach.modemstats;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkUtils;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class WifiDataStallDetectHandler extends Handler {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final String TAG = "ModemStatsDSDetectWifi";

    private static final String[] PING_SERVER = {
        "mtalk.google.com",
        "www.google.com",
        "www.baidu.com"
    };

    private static final String[] HTTP_SERVER = {
        "http://www.google.com",
        "http://www.baidu.com"
    };

    /**
     * Holds the value from startLog until the matching stopLog; -1 means no log session is open.
     */
    private static int token = -1;

    private Context mContext;
    /**
     * Set when a code-10 run starts and cleared on pass, on link loss, or by codes 2, 4 and 5; it
     * stays true after a stall is found, so later code-10 runs are skipped until one of those
     * codes arrives.
     */
    private boolean mDetecting = false;
    /**
     * Number of code-1 toggles in the current window; codes 4, 5, 9 and 10 reset it to zero.
     */
    private int mShortIntervalToggle = 0;

    /**
     * Ten minutes, the length of the toggle-counting window.
     */
    private final long SHORT_TOGGLE_DETECTION_TIMER_DELAY = 600000;
    /**
     * Two minutes of quiet after the latest toggle before detection runs.
     */
    private final long WIFI_START_STALL_DETECTION_DELAY = 120000;

    WifiDataStallDetectHandler(Looper lp, Context ct) {
        super(lp);
        mContext = ct;
    }

    @Override
    public void handleMessage(Message msg) {
        if (DEBUG) Log.d(TAG, "handleMessage msg.what=" + msg.what);

            switch(msg.what) {
                case 1: {
                    // Count link toggles; the first one opens the counting window
                    ++mShortIntervalToggle;
                    // Only the first toggle arms the window, so later toggles do not extend it.
                    if (1 == mShortIntervalToggle)
                        sendMessageDelayed(obtainMessage(9),
                                SHORT_TOGGLE_DETECTION_TIMER_DELAY);

                    // Replacing the pending detection makes it fire two minutes after the latest
                    // toggle; toggles at 0 s and 90 s lead to detection at 210 s.
                    if (hasMessages(10)) {
                        removeMessages(10);
                    }
                    sendMessageDelayed(obtainMessage(10), WIFI_START_STALL_DETECTION_DELAY);
                }
                break;
                case 2:
                    // A stall-ended broadcast goes out only if a detection was in progress.
                    if (mDetecting) {
                        notifyDataStall(false, 0, 0);
                        mDetecting = false;
                        WifiStatUtils.setDetailedDriverLogging(mContext , false, false);
                    }

                    if (hasMessages(10))
                        removeMessages(10);
                break;
                case 4:
                // Both codes reset all state and stop driver logging, but send no broadcast.
                case 5: {
                    mShortIntervalToggle = 0;
                    if (hasMessages(10))
                        removeMessages(10);
                    if (hasMessages(9))
                        removeMessages(9);
                    if (mDetecting) {
                        mDetecting = false;
                        WifiStatUtils.setDetailedDriverLogging(mContext , false, false);
                    }
                }
                break;

                case 9: {
                    // Too many toggles within the window: detect right away
                    if (mShortIntervalToggle > 10) {
                        if (hasMessages(10))
                            removeMessages(10);

                        sendMessage(obtainMessage(10));
                    }
                    mShortIntervalToggle = 0;
                }
                break;
                case 10: {
                    int detect_res;
                    // Detection is starting now, so the counting window and its timer are dropped.
                    mShortIntervalToggle = 0;
                    if (hasMessages(9))
                        removeMessages(9);

                    // Both start as 1, so a probe that is never run counts as failed in the cause;
                    // a gateway result of 1 leaves DNS at 1 and gives cause 3.
                    int gw_ping_status = 1;
                    int dns_ping_status = 1;
                    String[] gw_servers = new String[1];
                    String[] dns_servers = new String[2];

                    // Guards against a second run while a previous one is active or a stall is
                    // still reported.
                    if (mDetecting) {
                        Log.w(TAG, "detecting is ongoing");
                        break;
                    }

                    mDetecting = true;
                    DataStallDetectUtils.keepAlive(mContext);
                    token = DataStallDetectUtils.getInstance().startLog();
                    WifiManager wm = (WifiManager) mContext.getSystemService(
                            Context.WIFI_SERVICE);
                    WifiStatUtils.setDetailedDriverLogging(mContext , true, true);
                    // Without DHCP info the gateway and DNS stages are skipped and only the
                    // configured server sets are probed.
                    DhcpInfo di = wm.getDhcpInfo();
                    if (di != null) {
                        gw_servers[0] = NetworkUtils
                            .intToInetAddress(di.gateway).getHostAddress();

                        detect_res = DataStallDetectUtils.detectDatalink(
                                    ConnectivityManager.TYPE_WIFI,
                                    null,
                                    gw_servers,
                                    null);
                        gw_ping_status = detect_res;

                        // The DNS and full checks run only when the gateway check returned 0;
                        // otherwise the gateway result is the final result.
                        if (detect_res == 0) {
                            dns_servers[0] = NetworkUtils
                                .intToInetAddress(di.dns1).getHostAddress();
                            dns_servers[1] = NetworkUtils
                                .intToInetAddress(di.dns2).getHostAddress();

                            detect_res = DataStallDetectUtils.detectDatalink(
                                       ConnectivityManager.TYPE_WIFI,
                                       null,
                                       dns_servers,
                                       null);
                            dns_ping_status = detect_res;

                            // The final outcome comes from this check; the DNS result above is
                            // kept only for the broadcast cause.
                            detect_res = DataStallDetectUtils.detectDatalink(
                                          ConnectivityManager.TYPE_WIFI,
                                          DataStallDetectUtils
                                          .getServers(1, mContext),
                                          DataStallDetectUtils
                                          .getServers(0, mContext),
                                          DataStallDetectUtils
                                          .getServers(2, mContext));
                        }
                    } else {
                        detect_res = DataStallDetectUtils.detectDatalink(
                                ConnectivityManager.TYPE_WIFI,
                                DataStallDetectUtils.getServers(
                                    1,
                                    mContext),
                                DataStallDetectUtils.getServers(
                                    0,
                                    mContext),
                                DataStallDetectUtils.getServers(
                                    2,
                                    mContext));

                    }

                    // The second argument passes whether a stall was found.
                    DataStallDetectUtils.getInstance()
                        .stopLog(token, detect_res == 1);
                    token = -1;

                    // Going by the logs, 0 means the link passed, 1 means a stall, and any other
                    // value means the link was lost during the check.
                    switch (detect_res) {
                        case 0:
                            Log.w(TAG, "Pre-recovery, detect pass.");
                            WifiStatUtils.setDetailedDriverLogging(mContext , false, false);
                            mDetecting = false;
                            break;
                        // Driver logging stays on and mDetecting stays true, so the stall stays
                        // reported until code 2 ends it or code 4 or 5 resets state.
                        case 1: {
                            Log.w(TAG, "detected data stall!");
                            notifyDataStall(true, gw_ping_status,
                                    dns_ping_status);
                            if (DEBUG) {
                                Log.d(TAG, "No recovery action for this data stall");
                            }
                        }
                        break;
                        default:
                            Log.w(TAG, "Pre-recovery, link lost during " +
                                    "detecting.");
                            WifiStatUtils.setDetailedDriverLogging(mContext , false, false);
                            mDetecting = false;
                    } //switch (detect_res)

                    // Toggles queued while the check ran are dropped so they do not start a new
                    // window and delay afterwards.
                    if (hasMessages(1))
                        removeMessages(1);
                }
                break;
            } //switch(msg.what)
    } //handleMessage(Message msg)

    /**
     * Builds the cause mask and broadcasts whether a stall started or ended; callers ending a
     * stall pass 0 for both statuses, giving cause 0.
     */
    private void notifyDataStall(boolean dataStallStarted, int gw_ping_status,
            int dns_ping_status){
        // Bit value 2 marks a failed gateway probe and bit value 1 a failed DNS probe; gateway 0
        // with DNS 1 gives 1, and both 1 gives 3.
        int pingfailStatus = 0;
        if (gw_ping_status == 1)
            pingfailStatus |= 2;
        if (dns_ping_status == 1)
            pingfailStatus |= 1;

        Intent in = new Intent(
                "com.motorola.internal.intent.action.WIFI_DATA_STALL_NOTIFICATION");
        in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS",
                dataStallStarted);
        in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE",
                pingfailStatus);
        mContext.sendBroadcast(in);
        if (DEBUG) Log.d(TAG, "NotifyDataStall:" + dataStallStarted);
    }

}
