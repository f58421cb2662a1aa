/*
 * Runs as a sticky background service that watches connectivity and internet-condition broadcasts
 * and turns them into numbered messages for one of two stall-detection handlers, one for mobile
 * and one for Wi-Fi, which share a background looper. The broadcast receiver keeps the last seen
 * inet condition and active network type. It compares each new broadcast against them and posts
 * condition-change, link-up, link-down or link-switch messages to whichever handler
 * mServiceHandler currently points at. DNS ping notifications go to a separate IP-log handler on
 * its own thread, and storage mount changes trigger a delayed log archive. Other classes read the
 * static active network type through the static getters.
 */
package com.motorola.bach.modemstats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemProperties;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class DataStallDetect extends Service {
    private static final String TAG = "ModemStatsDSDetect";
    private final static boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Set while the fake-condition debug path has injected a zero condition; while it is true,
     * real broadcasts keep their condition at 0 instead of reading the extra.
     */
    private static boolean fakeInetConditionStarted = false;
    /**
     * Static and atomic so the static getters can read it from other threads; only the receiver
     * writes it, and it holds TYPE_NONE when nothing is connected.
     */
    private static AtomicInteger currentActiveNetworkType = new AtomicInteger(ConnectivityManager.TYPE_NONE);
    private Looper mServiceLooper;
    /**
     * Target of sendMsg: the mobile handler, the Wi-Fi handler, or null after a link of another
     * type becomes active, in which case messages are dropped.
     */
    private Handler mServiceHandler;
    private MobileDataStallDetectHandler mMobileServiceHandler;
    private WifiDataStallDetectHandler mWifiServiceHandler;
    private IplogRecordHandler mIplogRecordHandler;
    /**
     * Last inet condition the receiver handled, kept across broadcasts so that changes can be
     * detected.
     */
    private int currentInetCondition = 0;
    private StorageManager mStorageManager;

    public DataStallDetect() {
        if (DEBUG) {
            Log.d(TAG, "DataStallDetect service is constrcuted!");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) {
            Log.d(TAG, "Service is onCreate");
        }
        // Both detect handlers share this looper, so their messages run in posting order on one
        // background thread.
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mMobileServiceHandler = new MobileDataStallDetectHandler(mServiceLooper, this);
        mWifiServiceHandler = new WifiDataStallDetectHandler(mServiceLooper, this);
        // Starts on the mobile handler, the only one that receives the data-unavailable validation
        // requests.
        mServiceHandler = mMobileServiceHandler;

        // IP-log recording gets its own thread, so log work does not queue behind stall-detection
        // messages.
        HandlerThread iplogRecordServiceHandlerThread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        iplogRecordServiceHandlerThread.start();
        mIplogRecordHandler = new IplogRecordHandler(iplogRecordServiceHandlerThread.getLooper(), this);

        ModemStatsPreferences.getInstance().setContext(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ConnectivityManager.INET_CONDITION_ACTION);
        // Receiver for DNS ping notifications.
        filter.addAction("com.motorola.internal.intent.action.DNS_PING_NOTIFICATION");
        filter.addAction("dbg.motorola.datastalldetect.fake_inetcondition");
        filter.addAction("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_VOICE");
        filter.addAction("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_OOS");

        // Priority 100 places this receiver ahead of lower-priority receivers when these actions
        // are sent as ordered broadcasts.
        filter.setPriority(100);
        this.registerReceiver(mReceiver, filter);

        // Register storage mount state listener
        mStorageManager = StorageManager.from(this);
        mStorageManager.registerListener(mStorageEventListener);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, so monitoring
        // resumes without a new start request.
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "DataStallDetect service is onBind!");
        }
        // Returning null means clients can start this service but cannot bind to it.
        return null;
    }

    public void onDestroy() {

        if (DEBUG) {
            Log.d(TAG, "DataStallDetect service is onDestroy!");
        }

        // The mobile handler cleans up before its looper stops; quitting the loopers drops any
        // messages still pending.
        mMobileServiceHandler.onDestroy();

        mServiceLooper.quit();
        mIplogRecordHandler.getLooper().quit();

        // Pairs with the registrations in onCreate so the receiver and storage listener do not
        // outlive the service.
        this.unregisterReceiver(mReceiver);
        mStorageManager.unregisterListener(mStorageEventListener);

        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            Log.i(TAG, "onReceive() -" + intent);

            // Actions other than connectivity, inet condition and the fake-condition debug action
            // are handled in this block, and each returns before the shared connectivity logic
            // below.
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                    && !ConnectivityManager.INET_CONDITION_ACTION.equals(action)
                    && !"dbg.motorola.datastalldetect.fake_inetcondition".equals(action)) {

                // Record the dns ping log.
                if ("com.motorola.internal.intent.action.DNS_PING_NOTIFICATION".equals(action)) {
                    if (!DataStallDetectUtils.mNeedRecordLog) {
                        return;
                    }

                    // A start notification posts MSG_RECORD_IPLOG_START with the timeout as obj,
                    // using 5000 ms if the extra is missing. A stop notification posts
                    // MSG_RECORD_IPLOG_STOP with the negated ping result, so obj is true when the
                    // ping failed; a missing result counts as success and gives false.
                    boolean isReqValue = intent.getBooleanExtra(
                            "dns_ping_start", false);
                    int timeOutValue = intent.getIntExtra(
                            "dns_ping_timeout_ms",
                            5000);
                    boolean dnsPingStatus = intent.getBooleanExtra(
                            "dns_ping_result", true);
                    if (isReqValue == true) {
                        mIplogRecordHandler.sendMessage(mIplogRecordHandler.obtainMessage(
                                IplogRecordHandler.MSG_RECORD_IPLOG_START, timeOutValue));
                    } else {
                        mIplogRecordHandler.sendMessage(mIplogRecordHandler.obtainMessage(
                                IplogRecordHandler.MSG_RECORD_IPLOG_STOP, !dnsPingStatus));
                    }
                    return;
                }

                // Data-unavailable broadcasts matter only while the mobile handler is active; on
                // Wi-Fi or any other type they are dropped.
                if (mServiceHandler != mMobileServiceHandler) {
                    return;
                }

                if ("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_VOICE".equals(action)) {
                    boolean unavaiable =
                             intent.getBooleanExtra("com.motorola.internal.intent.extra.DATA_UNAVAILABLE", false);
                    Log.d(TAG, "recv ACTION_DATA_UNAVAILABLE_FOR_VOICE with unavaiable=" + unavaiable);
                    if (unavaiable) {
                        // Asks the mobile handler to revalidate; a false or missing extra sends
                        // nothing.
                        sendMsg(MobileDataStallDetectHandler.MOBILE_VALIDATION_NEEDED);
                    }
                    return;
                }

                if ("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_OOS".equals(action)) {
                    boolean unavaiable =
                             intent.getBooleanExtra("com.motorola.internal.intent.extra.DATA_UNAVAILABLE", false);
                    Log.d(TAG, "recv ACTION_DATA_UNAVAILABLE_FOR_OOS with unavaiable=" + unavaiable);
                    if (unavaiable) {
                        sendMsg(MobileDataStallDetectHandler.MOBILE_VALIDATION_NEEDED);
                    }
                    return;
                }
                // Any remaining action from the filter ends here without effect.
                return;
            }

            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network is read fresh from ConnectivityManager rather than from the
            // intent, so every handled action sees the current state.
            NetworkInfo activeNet = connManager.getActiveNetworkInfo();
            boolean connected = activeNet != null && activeNet.isConnected();
            // Snapshot of the previous type, taken before it is overwritten below and used to
            // detect link changes.
            int currentConnectivityType = DataStallDetect.currentActiveNetworkType.get();

            int inetCondition =  0;
            // Injection works only while the forcestall property is nonzero. A zero injected value
            // turns fake mode on, and turning the property off clears it. For example, injecting 1
            // sends condition 1 but leaves fake mode off, so real broadcasts are still read.
            if ("dbg.motorola.datastalldetect.fake_inetcondition".equals(action)) {
                // DBG:FAKE INET CONDITION BROADCAST
                if (SystemProperties.getInt("mot.dsdetect.forcestall", 0) != 0) {
                    inetCondition = intent.getIntExtra("fake_inetcondition", 0);
                    if (DEBUG)
                        Log.v(TAG, "DBG:FAKE Inetcondition = " + inetCondition);
                    fakeInetConditionStarted = (inetCondition == 0);
                } else {
                    // If we turn off test mode, don't handle any fake inet condition
                    fakeInetConditionStarted = false;
                }

            } else {
                // Skip the real inet condition if fake inet condition has started
                if (!fakeInetConditionStarted) {
                    // While fake mode is on, inetCondition stays 0 for real broadcasts, so an
                    // injected zero is not overwritten.
                    inetCondition = intent.getIntExtra(ConnectivityManager.EXTRA_INET_CONDITION, 0);
                    Log.i(TAG, "INET_CONDITION=" + inetCondition + " ,activeNet=" + activeNet);
                }
            }

            // check inet condition change
            if (connected && currentInetCondition != inetCondition
                    && currentActiveNetworkType.get() == activeNet.getType()) {
                if (inetCondition == 0) {
                    Log.i(TAG, "Inetcondition changed, blue->white");
                    sendMsg(1);
                } else {
                    Log.i(TAG, "Inetcondition changed, white->blue");
                    sendMsg(2);
                }
            }
            // Stored even when disconnected, so the next connected broadcast compares against this
            // value.
            currentInetCondition = inetCondition;

            // check network change if exists
            int newConnectivityType = connected ? activeNet.getType() : ConnectivityManager.TYPE_NONE;
            DataStallDetect.currentActiveNetworkType.set(newConnectivityType);
            // Same type as before: only the condition check above applies and no link message is
            // sent.
            if (currentConnectivityType == newConnectivityType) {
                // link-up or link-down will not trigger if nothing changes
                // this could happen if inet conditon update
                Log.i(TAG, "onReceive() - done, currentInetCondition=" + currentInetCondition);
                return;
            }

            if (newConnectivityType != ConnectivityManager.TYPE_NONE) {
                // A new active network exists
                if (currentConnectivityType == ConnectivityManager.TYPE_NONE) {
                    // When coming from no network, a handler that still points at another type
                    // gets message 5, then the handler is swapped and the new one gets 3;
                    // otherwise only 3 is sent. Example: the handler was reset to mobile on link
                    // down and Wi-Fi comes up, so mobile gets 5 and Wi-Fi gets 3.
                    if (getDataStallDetectHandlerType() != newConnectivityType) {
                        // Handle SWITCH type
                        if (DEBUG)
                            Log.v(TAG, "For pervious link, link switch");
                        sendMsg(5);

                        // Switch handler before handle new link activate event
                        mServiceHandler = getDataStallDetectHandler(newConnectivityType);

                        if (DEBUG)
                            Log.v(TAG, "For new link, link switch");
                        sendMsg(3);
                    } else {
                        // Handle UP type
                        if (DEBUG)
                            Log.v(TAG, "link up");
                        sendMsg(3);
                    }
                } else {
                    // Handle UP & SWITCH type
                    if (DEBUG)
                        Log.v(TAG, "For pervious link, link switch");
                    // Direct change from one connected type to another: the old handler gets 5
                    // before the swap and the new handler gets 3; if either handler is null, its
                    // message is dropped.
                    sendMsg(5);

                    // Switch handler before handle new link activate event
                    mServiceHandler = getDataStallDetectHandler(newConnectivityType);

                    if (DEBUG)
                        Log.v(TAG, "For new link, link up");
                    sendMsg(3);
                }
            } else {
                // No active network any more
                // Handle DOWN type
                if (DEBUG)
                    Log.v(TAG, "link down");
                // Message 4 goes to the handler of the link that went down, then the handler
                // resets to mobile so later data-unavailable broadcasts are handled.
                sendMsg(4);

                mServiceHandler = mMobileServiceHandler;
            }

            Log.i(TAG, "onReceive() - done, currentInetCondition=" + currentInetCondition);
        }
    };

    // Listen for storage state change
    private final StorageEventListener mStorageEventListener = new StorageEventListener() {
        @Override
        public void onStorageStateChanged(String path, String oldState, String newState) {
            Log.d(TAG, "onStorageStateChanged " + path + " " + oldState + " -> " + newState);
            // Entering or leaving the mounted state both archive the log after a 2-second wait on
            // a new thread, which keeps the sleep off the thread delivering storage callbacks; an
            // interrupted sleep still archives.
            if (Environment.MEDIA_MOUNTED.equals(newState)) {
                {
                    // give 2 sec for disk to be stable
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(2 * 1000);
                            } catch (InterruptedException e) {
                                Log.w(TAG, "got InterruptedException" + e);
                            }
                            LogFileManager.archiveLog();
                        }
                    }).start();
                }
            } else if (Environment.MEDIA_MOUNTED.equals(oldState)) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(2 * 1000);
                        } catch (InterruptedException e) {
                            Log.w(TAG, "got InterruptedException" + e);
                        }
                        LogFileManager.archiveLog();
                    }
                }).start();
            }
        }

    };

    public static boolean isDataConnected(int connType) {
        // Compares against the type last recorded by the receiver, so passing TYPE_NONE tests for
        // no connection.
        return (currentActiveNetworkType.get() == connType);
    }

    public static int getCurrentActiveNetworkType() {
        return currentActiveNetworkType.get();
    }

    private int getDataStallDetectHandlerType() {
        // Maps the current handler back to its type by identity; a null handler yields TYPE_NONE.
        if (mServiceHandler == mMobileServiceHandler) {
            return ConnectivityManager.TYPE_MOBILE;
        } else if (mServiceHandler == mWifiServiceHandler) {
            return ConnectivityManager.TYPE_WIFI;
        } else {
            return ConnectivityManager.TYPE_NONE;
        }
    }

    private Handler getDataStallDetectHandler(int connType) {
        // Types other than mobile and Wi-Fi get null, which makes sendMsg drop messages until the
        // handler changes again.
        if (connType == ConnectivityManager.TYPE_MOBILE) {
            return mMobileServiceHandler;
        } else if (connType == ConnectivityManager.TYPE_WIFI) {
            return mWifiServiceHandler;
        } else {
            return null;
        }
    }

    private void sendMsg(int msg) {
        // The null check covers an active network type that has no handler.
        if (mServiceHandler != null) {
            mServiceHandler.sendMessage(mServiceHandler.obtainMessage(msg));
        }
    }
}
