/*
 * Runs a message-driven state machine that checks whether the mobile data link has stalled and, if
 * so, steps through telephony recovery actions. A MOBILE_DETECT_DATA_STALL message starts a
 * blocking probe through DataStallDetectUtils. On failure it either runs an asynchronous DNS ping
 * on a separate HandlerThread, whose reply comes back as EVENT_DNS_PING_RESULT, or tries recovery
 * directly. Each recovery step queues a delayed MOBILE_RECOVERY_RETRY that probes again, and
 * several cases treat a pending retry as the sign that recovery is in flight.
 * STATUS_TO_WRITE_COMPLETED closes the session, broadcasts the outcome and resets the recovery
 * counters.
 */
package com.motorola.bach.modemstats;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DnsPinger;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.android.internal.telephony.ITelephony;
import com.motorola.android.provider.MotorolaSettings;

import java.net.InetAddress;
import java.util.List;

public class MobileDataStallDetectHandler extends Handler {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private static final String[] PING_SERVER = {"mtalk.google.com", "www.google.com", "www.baidu.com"};

    private static final String[] HTTP_SERVER = {"http://www.google.com", "http://www.baidu.com"};

    /**
     * Current recovery step, 0 meaning none. pushForwardRecoveryAction moves it through 0, 1, 2,
     * 3, 4 and back to 0, and the value is what gets passed to the telephony service.
     */
    private int mRecoveryAction = 0;
    /**
     * Set once a broadcast has carried the recovery result, so later broadcasts in the same stall
     * leave it out. It is cleared when the stall ends.
     */
    private boolean mRecoveryResultReported = false;
    /**
     * Elapsed-realtime start of the current detection session, with 0 meaning no session. While it
     * is nonzero, new detect requests are refused. While it is 0, retry and completion messages do
     * nothing.
     */
    private long mDetectStartTime = 0;
    /**
     * Handle returned by startLog that must be given to stopLog on every outcome, then reset to
     * -1. It is static, so all instances share it.
     */
    private static int token = -1;

    private ITelephony mPhoneService = null;

    private ModemStatsUtils mModemStatsUtils = null;

    private Context mContext;
    /**
     * Filled only by the extra continuous ping in the first probe, then reported in broadcasts as
     * the success and total counts.
     */
    private DataStallDetectUtils.PingResult pingResult = new DataStallDetectUtils.PingResult();

    private ContentResolver mResolver;
    /**
     * When this is empty, a failed probe skips the DNS ping and goes straight to
     * tryMobileRecovery.
     */
    private String mDnsQueryHost = null;
    private HandlerThread mDnsPingThread = null;
    /**
     * Number of full passes through steps 1 to 4 in the current stall. At 2, tryMobileRecovery
     * stops trying.
     */
    private int mRecoveryCycleNum = 0;
    /**
     * Whether a stall-start broadcast has gone out and no end has followed. notifyDataStall uses
     * it to decide whether an end broadcast is due.
     */
    private boolean mIsDataStallStarted = false;

    public static final int STATUS_TO_WRITE_COMPLETED = 100;
    private static final int MOBILE_DETECT_DATA_STALL = 1;
    static final int MOBILE_VALIDATION_NEEDED = 11;
    static final int MOBILE_LINK_SWITCHED = 5;
    static final int DO_DISW_LOGGING = 2;
    private static final int SHUTDOWN_MOBILE_RECOVERY = 3;
    /**
     * A queued message with this code marks a recovery wait or DNS ping in progress. The DNS
     * result, link-switch and shutdown cases test for it with hasMessages.
     */
    private static final int MOBILE_RECOVERY_RETRY = 101;
    static final int EVENT_DNS_PING_RESULT = 327680;

    MobileDataStallDetectHandler(Looper looper, Context context) {
        super(looper);
        mContext = context;
        mModemStatsUtils = ModemStatsUtils.getInstance(mContext);
        mResolver = mContext.getContentResolver();
        // An empty string from this resource turns off the DNS ping path.
        mDnsQueryHost = mContext.getResources().getString(
                    17040985);
        Log.d("ModemStatsDSDetectMobile", "data stall query server:"+mDnsQueryHost);
    }

    public void handleMessage(Message msg) {
        if(DEBUG) Log.d("ModemStatsDSDetectMobile","handleMessage msg.what=" + msg.what);
        switch (msg.what) {
        case MOBILE_DETECT_DATA_STALL:
        {
            // Data is expected to be down for voice or out-of-service, so these cases are not
            // treated as stalls.
            if(mModemStatsUtils.isDataUnavailableForVoice() || mModemStatsUtils.isDataUnavailableForOOS())
            {
                Log.w("ModemStatsDSDetectMobile", "ignore, data is reasonable not available");
            	break;
    	    }
            // Only one session runs at a time. mDetectStartTime stays nonzero until a pass, a link
            // loss or completion clears it.
            if (mDetectStartTime > 0)
            {
                Log.w("ModemStatsDSDetectMobile", "detecting is ongoing");
                break;
            }
            mDetectStartTime = SystemClock.elapsedRealtime();
            pingResult.resetResult();
            DataStallDetectUtils.keepAlive(mContext);
            token = DataStallDetectUtils.getInstance().startLog();
            // The switch below treats 0 as pass, 1 as fail and any other value as link lost.
            int detectRes = DataStallDetectUtils.detectDatalink(ConnectivityManager.TYPE_MOBILE, DataStallDetectUtils.getServers(1, mContext),
                DataStallDetectUtils.getServers(0, mContext), DataStallDetectUtils.getServers(2, mContext));
            if (detectRes == 0) {
                // A nonempty mot.dsdetect.moreping property adds a continuous ping after a passing
                // probe. Its result replaces detectRes, so it can turn a pass into a fail, and it
                // records counts in pingResult.
                String additianlPing = SystemProperties.get("mot.dsdetect.moreping");
                if(!TextUtils.isEmpty(additianlPing))
                {
                    DataStallDetectUtils.PingConfig cfg = new DataStallDetectUtils.PingConfig();
                    if(cfg.parse(additianlPing))
                    {
                        detectRes = DataStallDetectUtils.continousPing(cfg, pingResult);
                    }
                }
            }

            // A queued validation or link-switch message means the outage may be expected, so the
            // result is forced to a pass.
            if(hasMessages(MOBILE_VALIDATION_NEEDED) || hasMessages(MOBILE_LINK_SWITCHED))
            {
                Log.w("ModemStatsDSDetectMobile", "link switch or reasonable data stall, ignore previous test result");
                detectRes = 0;
            }

            switch (detectRes)
            {
                case 0:
                    Log.w("ModemStatsDSDetectMobile", "Pre-recovery, detect pass.");
                    DataStallDetectUtils.getInstance().stopLog(token, false);
                    token = -1;
                    mDetectStartTime = 0;
                    break;
                case 1:
                    Log.w("ModemStatsDSDetectMobile", "detected data fail!");
                    if(!TextUtils.isEmpty(mDnsQueryHost))
                    {
                        // The retry is queued before the ping starts, so EVENT_DNS_PING_RESULT
                        // finds it pending and handles the reply as part of this recovery. If no
                        // reply comes within 60 s, the retry fires and probes again. The log token
                        // stays open until handleDnsPingResult stops it.
                        sendMessageDelayed(obtainMessage(MOBILE_RECOVERY_RETRY), 60*1000);
                        runDnsPingTest(NetworkCapabilities.TRANSPORT_CELLULAR);
                    }
                    else
                    {
                        DataStallDetectUtils.getInstance().stopLog(token, true);
                        token = -1;
                        tryMobileRecovery();
                    }
                    break;
                default:
                    Log.w("ModemStatsDSDetectMobile", "Pre-recovery, link lost during detecting.");
                    DataStallDetectUtils.getInstance().stopLog(token, false);
                    token = -1;
                    mDetectStartTime = 0;
                    break;
            }
            // Detect requests that queued up while the blocking probe ran are dropped so the probe
            // does not run again straight away.
            if(hasMessages(MOBILE_DETECT_DATA_STALL))
            {
                removeMessages(MOBILE_DETECT_DATA_STALL);
            }
        }
        break;
        case EVENT_DNS_PING_RESULT:
        {
            // With no pending retry, the session was already ended or shortened elsewhere. The
            // reply is then treated as a success with response time 0, which closes the session.
            if(!hasMessages(MOBILE_RECOVERY_RETRY))
            {
                if(DEBUG) Log.v("ModemStatsDSDetectMobile", "non-mobile link or detect passed via other way, shutdown recovery action");
                handleDnsPingResult(msg.arg1, 0);
                return;
            }
            int responseTime = msg.arg2;
            // Setting mot.dsdetect.dnspingfail to 1 forces the failure branch, which leads into
            // tryMobileRecovery.
            int dnsFail = SystemProperties.getInt("mot.dsdetect.dnspingfail", 0);
            if(dnsFail == 1)
            {
                Log.i("ModemStatsDSDetectMobile", "force dnsping result to fail");
                responseTime = -1;
            }
            // The pending timeout is removed first, so it cannot start a second probe on top of
            // the recovery this reply may trigger.
            removeMessages(MOBILE_RECOVERY_RETRY);
            handleDnsPingResult(msg.arg1, responseTime);
        }
        break;
        case MOBILE_RECOVERY_RETRY:
        {
            // Probes the link again after a recovery step or a DNS-ping timeout. A stale retry
            // arriving after the session closed is ignored.
            if(mDetectStartTime <= 0)
            {
                Log.e("ModemStatsDSDetectMobile", "No detecting network, ignore recovery msg");
                return;
            }
            if(hasMessages(MOBILE_RECOVERY_RETRY))
            {
                if(DEBUG) Log.d("ModemStatsDSDetectMobile", "remove possible recovery");
                removeMessages(MOBILE_RECOVERY_RETRY);
            }
            DataStallDetectUtils.keepAlive(mContext);
            token = DataStallDetectUtils.getInstance().startLog();
            int verifyRes = DataStallDetectUtils.detectDatalink(ConnectivityManager.TYPE_MOBILE, DataStallDetectUtils.getServers(1, mContext),
                DataStallDetectUtils.getServers(0, mContext), DataStallDetectUtils.getServers(2, mContext));
            if (verifyRes == 0) {
                String additianlPing = SystemProperties.get("mot.dsdetect.moreping");
                if(!TextUtils.isEmpty(additianlPing))
                {
                    DataStallDetectUtils.PingConfig cfg = new DataStallDetectUtils.PingConfig();
                    if(cfg.parse(additianlPing))
                    {
                        // Passing null keeps pingResult holding the counts from the first probe,
                        // which the broadcast reports.
                        verifyRes = DataStallDetectUtils.continousPing(cfg, null);
                    }
                }
            }
            // Losing the link right after a recovery step counts as failure here, whereas in the
            // first probe it closes the session.
            if(verifyRes == -1)
            {
                Log.w("ModemStatsDSDetectMobile", "Detect link lost when in post-recovery, treat as fail");
                verifyRes = 1;
            }
            if(hasMessages(MOBILE_VALIDATION_NEEDED) || hasMessages(MOBILE_LINK_SWITCHED))
            {
                Log.w("ModemStatsDSDetectMobile", "link switch or reasonable data stall, ignore previous test result");
                verifyRes = 0;
            }
            switch (verifyRes)
            {
                case 0:
                    Log.w("ModemStatsDSDetectMobile", "Post-recovery, recovery pass");
                    DataStallDetectUtils.getInstance().stopLog(token, false);
                    token = -1;
                    sendMessage(obtainMessage(STATUS_TO_WRITE_COMPLETED));
                    break;
                case 1:
                    // A failed check goes through the same DNS-ping-or-recover path, so the next
                    // recovery step follows.
                    if(!TextUtils.isEmpty(mDnsQueryHost))
                    {
                        sendMessageDelayed(obtainMessage(MOBILE_RECOVERY_RETRY), 60*1000);
                        runDnsPingTest(NetworkCapabilities.TRANSPORT_CELLULAR);
                    }
                    else
                    {
                        DataStallDetectUtils.getInstance().stopLog(token, true);
                        token = -1;
                        tryMobileRecovery();
                    }
                    break;
                default:
                    Log.w("ModemStatsDSDetectMobile", "Post-recovery, impossible branch.");
                    DataStallDetectUtils.getInstance().stopLog(token, false);
                    token = -1;
                    sendMessage(obtainMessage(STATUS_TO_WRITE_COMPLETED));
                    break;
            }
        }
        break;
        case DO_DISW_LOGGING:
        case STATUS_TO_WRITE_COMPLETED:
            // Closes the session. The pending retry is dropped, notifyDataStall(false, true)
            // reports success if a stall was announced and resets recovery, and mDetectStartTime
            // returns to 0 so the next detect can start.
            if(mDetectStartTime <= 0)
            {
                //no action if there is no detect in progress for mobile network
                break;
            }
            if(hasMessages(MOBILE_RECOVERY_RETRY))
            {
                removeMessages(MOBILE_RECOVERY_RETRY);
            }
            notifyDataStall(false, true);
            mDetectStartTime = 0;
            break;
        case MOBILE_LINK_SWITCHED:
            // A link switch ends only a recovery that is in flight; with none pending it does
            // nothing.
            if(hasMessages(MOBILE_RECOVERY_RETRY))
            {
                if(DEBUG) Log.d("ModemStatsDSDetectMobile","link switch, shutdown recovery");
                removeMessages(MOBILE_RECOVERY_RETRY);
                sendMessage(obtainMessage(STATUS_TO_WRITE_COMPLETED));
            }
            break;
        case SHUTDOWN_MOBILE_RECOVERY:
            // Shortens a pending 60 s recovery wait to 3 s; with nothing pending it does nothing.
            if(hasMessages(MOBILE_RECOVERY_RETRY))
            {
                if(DEBUG) Log.d("ModemStatsDSDetectMobile", "reset timer, reduce recovery timeout");
                removeMessages(MOBILE_RECOVERY_RETRY);
                sendMessageDelayed(obtainMessage(MOBILE_RECOVERY_RETRY), 3000);
            }
            break;
        }
    }

    /**
     * Creates and starts the thread on first use, then reuses it for every later ping until
     * onDestroy quits it.
     */
    private HandlerThread getDnsPingThread() {
        if (mDnsPingThread == null) {
            mDnsPingThread = new HandlerThread("ModemStatsDSDetectMobile.DnsPingThread");
            mDnsPingThread.start();
        }
        return mDnsPingThread;
    }

    private void runDnsPingTest(int networkType) {
        // If the default network is no longer the requested type, a reply with response time 0 is
        // posted, which counts as success.
        if(DataStallDetect.getCurrentActiveNetworkType() != networkType)
        {
            if (DEBUG) Log.d("ModemStatsDSDetectMobile","Default link changed, abort dnsping test, force success");
            sendMessage(obtainMessage(EVENT_DNS_PING_RESULT, 0, 0));
            return;
        }
        HandlerThread dnsPingThread = getDnsPingThread();
        // The pinger runs on the ping thread's looper and is given this handler as its target.
        // Only the first DNS server in its list is pinged.
        DnsPinger dnsPinger = new DnsPinger(mContext, "ModemStatsDSDetectMobile.DnsPinger",
                dnsPingThread.getLooper(), this, networkType);
        List<InetAddress> dnsList = dnsPinger.getDnsList();
        if (dnsList!=null && dnsList.size()!=0) {
            // The deadline setting is in seconds with a default of 15, giving 15000 ms.
            int deadline = MotorolaSettings.getInt(mResolver, "pdp_watchdog_ping_deadline", 15) * 1000;

            if (DEBUG) Log.d("ModemStatsDSDetectMobile","pinging " + dnsList.get(0) + " for " + deadline + "ms");

            if (DEBUG) Log.d("ModemStatsDSDetectMobile", "mDnsQueryHost is " + mDnsQueryHost);

            if(mDnsQueryHost != null && mDnsQueryHost.length() > 0)
            {
                dnsPinger.pingDnsAsyncExt(dnsList.get(0), mDnsQueryHost, deadline, 3000);
            }
            else
            {
                dnsPinger.pingDnsAsync(dnsList.get(0), deadline, 3000);
            }
        } else {
            // No DNS servers are known, so a reply with response time -1 is posted, which
            // handleDnsPingResult treats as failure.
            sendMessage(obtainMessage(EVENT_DNS_PING_RESULT, 0, -1));
        }
    }

    private void handleDnsPingResult(int status, int responseTime) {
        // A nonnegative response time means success. stopLog is told whether this was a failure.
        boolean succ = (responseTime >= 0);
        DataStallDetectUtils.getInstance().stopLog(token, !succ);
        token = -1;
        if (succ) {
            if (DEBUG) Log.d("ModemStatsDSDetectMobile","DNS ping succeeded");
            sendMessage(obtainMessage(STATUS_TO_WRITE_COMPLETED));
        }
        else
        {
            if (DEBUG) Log.d("ModemStatsDSDetectMobile","DNS ping Failed, take recovery action!");
            tryMobileRecovery();
        }
    }

    private void tryMobileRecovery() {
        // Recovery runs only while mobile is active or no network is active. On any other link the
        // session is closed instead.
        int activeNetType = DataStallDetect.getCurrentActiveNetworkType();
        if(activeNetType != ConnectivityManager.TYPE_MOBILE && activeNetType != ConnectivityManager.TYPE_NONE)
        {
            if(DEBUG) Log.v("ModemStatsDSDetectMobile", "non-mobile link, shutdown recovery action");
            sendMessage(obtainMessage(STATUS_TO_WRITE_COMPLETED));
            return;
        }
        int type = DataStallDetectUtils.getDataStallStartType();
        // Only start types 0 and 3 allow recovery; any other type closes the session.
        if (type != 3
                && type != 0) {
            Log.w("ModemStatsDSDetectMobile", "DataStall is not from pingfail, not do recovery");
            sendMessage(obtainMessage(STATUS_TO_WRITE_COMPLETED));
            return;
        }

        // After two full cycles this returns without queuing a retry or completion message.
        if(mRecoveryCycleNum >= 2)
        {
            Log.w("ModemStatsDSDetectMobile", "Recovery cycle ran twice, abandon recovery try");
            return;
        }
        // The first step of a stall announces it with a start broadcast.
        if(mRecoveryCycleNum == 0 && mRecoveryAction == 0)
        {
            notifyDataStall(true, false);
        }
        // Trace: steps go 1, 2, 3, 4. The next call wraps 4 to 0, which raises the cycle count and
        // sends a still-stalled broadcast carrying "all fail". The second advance then restarts
        // the cycle at step 1.
        int newRecoveryAction = pushForwardRecoveryAction();
        if (newRecoveryAction == 0)
        {
            Log.w("ModemStatsDSDetectMobile", "all recovery try fail");
            mRecoveryCycleNum++;
            notifyDataStall(true, true);
        }
        if (newRecoveryAction == 0) {
            newRecoveryAction = pushForwardRecoveryAction();
        }
        doMobileDataRecovery(newRecoveryAction);
        // Each step waits 60 s before MOBILE_RECOVERY_RETRY checks the link again.
        sendMessageDelayed(obtainMessage(MOBILE_RECOVERY_RETRY), 60*1000);
    }

    private void doMobileDataRecovery(int step) {
        if (DEBUG) Log.v("ModemStatsDSDetectMobile","invoke telephony recovery, action="+step);
        // The binder is looked up on first use and cached. If the service cannot be found, the
        // step is skipped, and a RemoteException is only logged.
        if (mPhoneService == null) {
            mPhoneService = ITelephony.Stub.asInterface(ServiceManager
                    .getService(Context.TELEPHONY_SERVICE));
        }
        if (mPhoneService != null) {
            try {
                mPhoneService.doMobileDataRecovery(step);
            }
            catch (RemoteException e) {
                Log.e("ModemStatsDSDetectMobile","doMobileDataRecovery fail, e="+e);
            }
        }
    }

    private int pushForwardRecoveryAction() {
        int previousAction = mRecoveryAction;
        // A value outside 0 to 4 is left unchanged and returned as is.
        switch (mRecoveryAction) {
        case 0:
            mRecoveryAction = 1;
            break;
        case 1:
            mRecoveryAction = 2;
            break;
        case 2:
            mRecoveryAction = 3;
            break;
        case 3:
            mRecoveryAction = 4;
            break;
        case 4:
            mRecoveryAction = 0;
            break;
        default:
            break;
        }
        if(DEBUG) Log.d("ModemStatsDSDetectMobile", "RecoveryAction changed from " + previousAction + " to " + mRecoveryAction);
        return mRecoveryAction;
    }

    private String getRecoveryResult(boolean recoverySucc) {
        // On success it names the step that is current, for example "success in step 2".
        return recoverySucc ? "success in step " + mRecoveryAction : "all fail";
    }

    private void notifyDataStall(boolean dataStallStarted, boolean withRecoveryRes) {
        // A broadcast is sent when a stall starts, or for any call while one is announced. An end
        // call with no stall announced sends nothing and changes no state.
        if(dataStallStarted || mIsDataStallStarted)
        {
            Intent in = new Intent("com.motorola.internal.intent.action.DATA_STALL_NOTIFICATION");
            in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", dataStallStarted);
            in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE", "pingFailure");
            in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_PING_SUCCESS_COUNT", pingResult.passedNum);
            in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_PING_TOTAL_COUNT", pingResult.totalNum);
            if (mDetectStartTime > 0) {
                in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_START_TIME", mDetectStartTime);
            }
            String recoveryRes = null;
            // The recovery result goes out at most once per stall. On an end broadcast it is the
            // success text, on a start broadcast "all fail".
            if (!mRecoveryResultReported && withRecoveryRes) {
                recoveryRes = getRecoveryResult(!dataStallStarted);
                in.putExtra("com.motorola.internal.intent.extra.DATA_STALL_RECOVERY_RESULT", recoveryRes);
                mRecoveryResultReported = true;
            }
            mContext.sendBroadcast(in);
            if (DEBUG)Log.d("ModemStatsDSDetectMobile","NotifyDataStall:"+dataStallStarted+" recoveryRes:"+recoveryRes+"pingResult:"+pingResult.passedNum+"/"+pingResult.totalNum);
        }
        // On the change to not stalled, the step counter and cycle count are reset and step 0 is
        // sent to the telephony service. The result text above was built before this reset, so it
        // names the last step used.
        if(mIsDataStallStarted != dataStallStarted)
        {
            mIsDataStallStarted = dataStallStarted;
        	if(!mIsDataStallStarted)
        	{
        	    mRecoveryResultReported = false;
        	    mRecoveryAction = 0;
                doMobileDataRecovery(mRecoveryAction);
        	    mRecoveryCycleNum = 0;
        	}
        }
    }

    void onDestroy() {
        // Stops only the DNS ping thread; the looper this handler runs on is not touched.
        if (mDnsPingThread != null) {
            mDnsPingThread.quit();
        }
    }
}
