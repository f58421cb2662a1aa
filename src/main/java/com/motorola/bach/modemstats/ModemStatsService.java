/*
 * Runs as a sticky background service that watches telephony and connectivity state and turns
 * changes into check-in events and dropbox entries through ModemStatsUtils. The phone-state
 * callbacks and the broadcast receiver are the entry points. They update shared fields such as
 * service state, network type, signal values, activity durations and the open data-stall object,
 * and the handlers read those fields to decide what to record. Data stalls are kept as a single
 * DataStallBase instance that the handlers create, feed and clear. Per-SIM work goes to the
 * MPhoneStateListener array. init must run first, because every handler relies on the managers and
 * listeners it sets up.
 */
package com.motorola.bach.modemstats;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.DropBoxManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.MSimTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.Connection;
import com.android.internal.telephony.PhoneConstants;
import com.motorola.android.provider.CheckinEvent;
import com.motorola.android.provider.MotorolaSettings;

import java.util.Arrays;

/**
 * Every callback and receiver handler touches the same instance fields without locking, so they
 * rely on being delivered on the service's main thread.
 */
public class ModemStatsService extends Service {

    /**
     * Holds the pending one-shot data-stall alarm while it is armed. cancelDataStallAlarm and
     * handleDataStallAlarm reset it to null, so a non-null value means the alarm has neither fired
     * nor been cancelled.
     */
    protected PendingIntent mAlarmIntent = null;
    /**
     * Holds the pending time-on-RAT alarm. logRATChangedEvent cancels and re-arms it on every RAT
     * change, so it fires only after a full delay with no change.
     */
    protected PendingIntent mTsrAlarmIntent = null;

    private TelephonyManager mTM;
    private ConnectivityManager mCM;
    /**
     * Set once in init for the default subscription and not updated afterwards.
     */
    private boolean mLteOnCdma = false;
    /**
     * Holds the last network type that onServiceStateChanged saw. RAT-change and handover
     * detection compare the new type against it, and mOldNetworkType keeps the value before that
     * for isHardHandoff.
     */
    int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    int mServiceState = ServiceState.STATE_OUT_OF_SERVICE;
    int mDataServiceState = ServiceState.STATE_OUT_OF_SERVICE;
    /**
     * mRssi holds the latest dBm reading from the last signal callback, and mEcio the matching
     * Ec/Io. mEcio is forced to 0 on GSM and LTE readings. Call, stall and handover events copy
     * these values as they are when the event is logged.
     */
    int mRssi;
    int mEcio;
    /**
     * Keeps the reason of the last mobile disconnect. The value "unspecified" works as a marker
     * meaning no disconnect reason has arrived since the last one was used, and handleOemHook
     * branches on it.
     */
    private String mLastReason = "unspecified";
    int mOldNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    /**
     * Holds the last mobile data state from a connectivity broadcast, so a repeated broadcast with
     * the same state is dropped before any stall logic runs.
     */
    private State mDataConnectionState = State.DISCONNECTED;
    private long mStartTimeDataConnected = 0;
    /**
     * Holds the elapsedRealtime at which time on the current RAT started. 0 means no start has
     * been recorded yet.
     */
    private long mStartTimeRatChange = 0;

    /**
     * Non-null only while a voice out-of-service period is open, from startVoiceOutOfService until
     * stopVoiceOutOfServiceAndLogEvent.
     */
    private OOSStartData mVoiceOOSStartData = null;
    /**
     * Snapshot of conditions when a stall began. Non-null means a stall is being timed, and
     * logDataStallEvent clears it after reporting.
     */
    private DataStallStartData mDataStallStartData = null;

    private static final String TAG = "ModemStatsService";
    private static final String CHECKIN_VERSION = "1.1";

    /**
     * True between the first non-dormant data activity and the next dormant report. It decides
     * which session start a duration is measured from.
     */
    private boolean mDataActivity = false;
    private boolean mVoiceCall = false;
    /**
     * Data and voice idle and active totals, in whole seconds, built up between RAT-change events.
     * logRATChangedEvent resets all four to 0 after each report.
     */
    private long mIdle_duration = 0;
    private long mActive_duration = 0;
    private long mIdle_Voice_Duration = 0;
    private long mActive_Voice_Duration = 0;
    /**
     * The elapsedRealtime values at which the current idle or active session began. Each duration
     * is computed as now minus the relevant start, divided by 1000.
     */
    private long mData_Idle_Session_Start = 0;
    private long mData_Active_Session_Start = 0;
    private long mVoice_Idle_Session_Start = 0;
    private long mVoice_Active_Session_Start = 0;

    /**
     * Tracks screen on or off from the screen broadcasts. It starts true because no broadcast has
     * arrived yet when the service starts.
     */
    boolean mDisplayOn = true;
    /**
     * Subtype read from the last modem silent-panic dropbox entry. It is reset to "none" when
     * voice service returns after a panic.
     */
    private String mSubTypeContent = "none";
    private boolean mIsModemInPanic = false;
    /**
     * Network type converted from the technology field of the last OEM hook message. Stall types
     * that come from the modem report this instead of the current TelephonyManager type.
     */
    int mOemHookNW = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    /**
     * Set only while the last SIM state broadcast said "ABSENT". While it is set, handleOemHook
     * ignores disconnect and setup-failure hooks.
     */
    private boolean mSimRemoved = false;

    /**
     * Set when an OEM hook disconnect arrives before the matching connectivity broadcast.
     * mPendingCause and mPendingCauseInfo keep the stall type and cause until
     * handleConnectivityAction can decide whether to start it.
     */
    private boolean mDataStallStartPending = false;
    private String mPendingCauseInfo = "unspecified";
    private String mPendingCause = "unspecified";

    /**
     * Last direction passed to onDataActivity, stored whatever the data state. logRATChangedEvent
     * uses it to choose whether to add the open idle session or the open active session.
     */
    private int mDataDirection = TelephonyManager.DATA_ACTIVITY_NONE;

    private AudioManager mAM;
    /**
     * Profile ids read from resources in init. An OEM hook is acted on only if its profile id
     * equals one of them.
     */
    private int[] mInternetProfileIds;

    /**
     * The one open data stall, or null. Handlers create it when none is open, forward later
     * notifications to it, and drop it when one of its methods returns true or stopDataStall runs.
     */
    DataStallBase mDataStallInstance = null;
    boolean mLteCamped = false;
    /**
     * True only when the system property is exactly 1. Any other value, or a missing property,
     * leaves it false.
     */
    boolean mDataStallForce = false;
    /**
     * Cause string from the most recent internet-profile OEM hook. startDataStall clears it after
     * building a new link-lost stall.
     */
    String mOemCauseString = null;

    /**
     * One listener per phone slot on multi-SIM devices, otherwise a single listener. Slot-specific
     * intents are routed here by getListener.
     */
    private MPhoneStateListener[] mListeners;

    /**
     * mTime is wall-clock time used as the event timestamp. mStart is elapsedRealtime, so the
     * duration is not affected when the wall clock changes.
     */
    class OOSStartData {
        long mTime;
        long mStart;
        String mCause;
    }

    /**
     * Records roaming, call, tether, account, network type, signal and screen state when the stall
     * begins, so the event logged later describes the start of the stall and not the moment it
     * ends.
     */
    class DataStallStartData {
        long mTime;
        long mStart;
        String mType;
        String mCause;
        boolean mRoaming = false;
        boolean mMultiRab = false;
        boolean mTethered = false;
        boolean mGoogleAccount = false;
        int mNetworkType;
        int mRssi;
        int mEcio;
        int mSinr;
        boolean mDisplayOn = true;
    }

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            // The voice state and the data registration state are tracked separately, and the
            // network type is read from the TelephonyManager and not from the ServiceState.
            int state = serviceState.getState();
            int datastate = serviceState.getDataRegState();
            int networkType = mTM.getNetworkType();
            log("onServiceStateChanged");
            log("old state="+ mServiceState + ", new state=" + state);
            log("old data state="+ mDataServiceState + ", new data state=" + datastate);
            log("old network type="+ mNetworkType + ", new network type=" + networkType);

            // A change of network class logs a time-on-RAT event. A change between two known types
            // also logs a handover event, even when the class stays the same. A change to or from
            // UNKNOWN logs no handover.
            if (networkType != mNetworkType) {
                if (hasRATChanged(networkType)) {
                    logRATChangedEvent();
                }
                if (mNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                        networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    logHOEvent(networkType);
                }
            }
            // The assignment must come after the two log calls, because logRATChangedEvent and
            // logHOEvent read mNetworkType expecting it to still hold the previous type.
            mOldNetworkType = mNetworkType;
            mNetworkType = networkType;

            // Only real transitions count. Staying out of service across several callbacks neither
            // reopens nor restarts the outage, because the comparison is against the stored
            // previous state.
            if (mServiceState == ServiceState.STATE_IN_SERVICE && state != ServiceState.STATE_IN_SERVICE) {
                log("in service -> not in service");
                startVoiceOutOfService();
            } else if (mServiceState != ServiceState.STATE_IN_SERVICE && state == ServiceState.STATE_IN_SERVICE) {
                log("not in service -> in service");
                // Getting voice service back also ends the modem-panic marker, so the next panic
                // stores a new subtype.
                if (mIsModemInPanic) {
                    mIsModemInPanic = false;
                    mSubTypeContent = "none";
                }
                stopVoiceOutOfServiceAndLogEvent();
            }

            // When data registration is lost, the active flag is cleared without adding the active
            // time, so the next activity is measured from the last idle start.
            if (mDataServiceState == ServiceState.STATE_IN_SERVICE && datastate != ServiceState.STATE_IN_SERVICE) {
                log("Data state in service -> Data State not in service");
                mDataActivity = false;
            }

            // The stored states are updated only after both transition checks have compared
            // against the previous values.
            mServiceState = state;
            mDataServiceState = datastate;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            log("onSignalStrengthsChanged");
            // GSM-family readings take LTE dBm when the network is LTE and GSM dBm otherwise, and
            // have no Ec/Io. EVDO and CDMA readings take both dBm and Ec/Io from the matching
            // getters.
            if (signalStrength.isGsm()) {
                if (MPhoneStateListener.isLte()) {
                    mRssi = signalStrength.getLteDbm();
                    log("LTE, mRssi=" + mRssi);
                } else {
                    mRssi = signalStrength.getGsmDbm();
                    log("GSM, mRssi=" + mRssi);
                }
                mEcio = 0;
            } else if (MPhoneStateListener.isEvdo()) {
                mRssi = signalStrength.getEvdoDbm();
                mEcio = signalStrength.getEvdoEcio();
                log("EVDO, mRssi=" + mRssi + ", mEcio=" + mEcio);
            } else {
                mRssi = signalStrength.getCdmaDbm();
                mEcio = signalStrength.getCdmaEcio();
                log("CDMA, mRssi=" + mRssi + ", mEcio=" + mEcio);
            }
        }

        @Override
        public void onDataActivity(int direction) {
            log("onDataActivity");
            log("direction is " + direction);
            // Time is counted only while mobile data is connected. Any non-dormant direction ends
            // an idle session, and dormant ends an active one. Example: idle since 100 s and
            // activity at 130 s adds 30 to mIdle_duration and starts the active session at 130 s.
            if (mTM.getDataState() == TelephonyManager.DATA_CONNECTED) {
                switch (direction) {
                    case TelephonyManager.DATA_ACTIVITY_NONE:
                    case TelephonyManager.DATA_ACTIVITY_IN:
                    case TelephonyManager.DATA_ACTIVITY_OUT:
                    case TelephonyManager.DATA_ACTIVITY_INOUT:
                        if(!mDataActivity) {
                            long curDuration = (SystemClock.elapsedRealtime() - mData_Idle_Session_Start)/1000;
                            mIdle_duration += curDuration;
                            mData_Active_Session_Start = SystemClock.elapsedRealtime();
                            mDataActivity = true;
                            log("Idle_Duration=" + mIdle_duration);
                        }
                        break;
                    case TelephonyManager.DATA_ACTIVITY_DORMANT:
                        if(mDataActivity) {
                            long curDuration = (SystemClock.elapsedRealtime() - mData_Active_Session_Start)/1000;
                            mActive_duration += curDuration;
                            mData_Idle_Session_Start = SystemClock.elapsedRealtime();
                            mDataActivity = false;
                            log("Active_Duration=" + mActive_duration);
                        }
                        break;
                    }
            }

            // The direction is kept even when data is not connected, so logRATChangedEvent sees
            // the latest report.
            mDataDirection = direction;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            log("onCallStateChanged");
            log("state, is " + state + " incomingnumber is " + incomingNumber);
            // Ringing and off-hook both count as an active call. The mVoiceCall flag makes sure
            // each idle or active span is added once, even if the state repeats or moves from
            // ringing to off-hook.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if(mVoiceCall) {
                        long curDuration = (SystemClock.elapsedRealtime() - mVoice_Active_Session_Start)/1000;
                        mActive_Voice_Duration += curDuration;
                        mVoice_Idle_Session_Start = SystemClock.elapsedRealtime();
                        mVoiceCall = false;
                        log("Active_Voice_Duration=" + mActive_Voice_Duration);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if(!mVoiceCall) {
                        long curDuration = (SystemClock.elapsedRealtime() - mVoice_Idle_Session_Start)/1000;
                        mIdle_Voice_Duration += curDuration;
                        mVoice_Active_Session_Start = SystemClock.elapsedRealtime();
                        mVoiceCall = true;
                        log("Idle_Voice_Duration=" + mIdle_Voice_Duration);
                    }
                    break;
                 }
            }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Routes each registered action to its handler. Actions that have no branch here are
            // ignored.
            if(Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                log("receive intent " + Intent.ACTION_SHUTDOWN);
                handleShutdown();
            } else if("com.motorola.android.intent.action.ACTION_CALL_DISCONNECTED".equals(intent.getAction())) {
                log("receive intent com.motorola.android.intent.action.ACTION_CALL_DISCONNECTED");
                // Call-drop handling goes to the listener for the intent's subscription, chosen by
                // getListener.
                getListener(intent).logCallDropEvent(intent);
            } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                log("receive intent " + ConnectivityManager.CONNECTIVITY_ACTION);
                handleConnectivityAction(intent);
            } else if("com.motorola.internal.intent.action.DATA_STALL_NOTIFICATION".equals(intent.getAction())) {
                log("receive intent com.motorola.internal.intent.action.DATA_STALL_NOTIFICATION");
                handleDataStallNotification(intent);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
                log("receive intent " + Intent.ACTION_SCREEN_ON);
                handleDisplayOn(true);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){
                log("receive intent " + Intent.ACTION_SCREEN_OFF);
                handleDisplayOn(false);
            } else if ("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW".equals(intent.getAction())) {
                log("receive intent com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW");
                handleOemHook(intent);
            } else if ("com.motorola.bach.modemstats.data-stall-non-fw".equals(intent.getAction())) {
                log("receive intent com.motorola.bach.modemstats.data-stall-non-fw");
                // The non-framework stall alarm is passed on only while a stall is open. A late
                // alarm with no stall open does nothing.
                if (mDataStallInstance != null) {
                    mDataStallInstance.handleAlarm(intent);
                }
            } else if (DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED.equals(intent.getAction())) {
                log("receive intent " + DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED);
                handleModemPanic(intent);
            } else if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
                log("receive intent android.intent.action.SIM_STATE_CHANGED");
                handleSimStateChange(intent);
            } else if ("com.motorola.bach.modemstats.time-on-rat".equals(intent.getAction())) {
                log("receive intent com.motorola.bach.modemstats.time-on-rat");
                // The time-on-RAT alarm intent carries no subscription, so every listener receives
                // it.
                for (MPhoneStateListener listener : mListeners) {
                    listener.handleTimeOnRatAlarm(intent);
                }
            } else if ("com.motorola.bach.modemstats.time-on-ims-register".equals(intent.getAction())) {
                getListener(intent).handleTimeOnImsRegisterCheck(intent);
            } else if ("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_VOICE".equals(intent.getAction())) {
                boolean unavailable = intent.getBooleanExtra(
                        "com.motorola.internal.intent.extra.DATA_UNAVAILABLE", false);
                // The flag is stored in the shared utils before the open stall is told, so both
                // see the same value.
                ModemStatsUtils.getInstance(ModemStatsService.this).setDataUnavailableForVoice(unavailable);
                if (mDataStallInstance != null) {
                    mDataStallInstance.onDataUnavailableForVoiceCall(unavailable);
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)
                        == WifiManager.WIFI_STATE_ENABLED) {
                    // WifiStatService is started each time Wi-Fi reports enabled. Other Wi-Fi
                    // states start nothing.
                    startService(new Intent(ModemStatsService.this, WifiStatService.class));
                }
            }
          }
    };

    private void startVoiceOutOfService() {
        // Outages while airplane mode is on are not recorded at all, so the matching return to
        // service finds no open record and logs nothing.
        if (isAirplaneModeOn()) {
            log("ignore, airplane mode on");
            return;
        }

        // Only the first transition opens a record. A repeat keeps the original start time, so the
        // duration covers the whole outage.
        if (mVoiceOOSStartData == null) {
            mVoiceOOSStartData = new OOSStartData();
            mVoiceOOSStartData.mTime = System.currentTimeMillis();
            mVoiceOOSStartData.mStart = SystemClock.elapsedRealtime();
            mVoiceOOSStartData.mCause = "unspecified";

            ModemStatsUtils.getInstance(this).logLocationEvent("OUT_OF_SERV", mVoiceOOSStartData.mTime);
            ModemStatsUtils.getInstance(this).addToDropbox("OUT_OF_SERV",
                                                           "ts: " + mVoiceOOSStartData.mTime
                                                           + ",Type: "
                                                           + "unspecified"
                                                           + ",SubType: "
                                                           + mVoiceOOSStartData.mCause,
                                                           false);
        }

        // Losing voice service also ends both activity flags without adding their open time.
        mDataActivity = false;
        mVoiceCall = false;
    }

    private void stopVoiceOutOfServiceAndLogEvent() {
        // With no open outage, for example one skipped because of airplane mode, there is nothing
        // to log.
        if (mVoiceOOSStartData == null) {
            return;
        }

        logOutOfServiceEvent();
        mVoiceOOSStartData = null;
    }

    @Override
    public void onCreate() {
        log("onCreate");
        super.onCreate();
        // init runs after super.onCreate, so the managers and listeners exist before any other
        // lifecycle call.
        init();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        // The stall alarm is cancelled before the receivers are removed, so no stall broadcast is
        // left pending for a receiver that is gone.
        cancelDataStallAlarm();
        unregisterForNotifications();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // START_STICKY has the system restart the service after it is killed, and onCreate then
        // runs init again.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. All input comes from the listeners and broadcasts.
        return null;
    }

    public void init() {
        mTM = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mCM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mAM = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only the exact LTE_ON_CDMA_TRUE value sets the flag.
        mLteOnCdma =  mTM.getLteOnCdmaMode(SubscriptionManager.getDefaultSubscriptionId())
                == PhoneConstants.LTE_ON_CDMA_TRUE;

        mDataStallForce = SystemProperties.getInt("mot.dsdetect.forcestall", 0) == 1;
        // Receivers are registered before the idle session starts and before the profile ids are
        // loaded, so a broadcast handled in between would see those fields unset.
        registerForNotifications();
        startService(new Intent(this, DataStallDetect.class));

        // Both idle sessions start at service start, so the first activity or call measures idle
        // time from that moment.
        mVoice_Idle_Session_Start = mData_Idle_Session_Start = SystemClock.elapsedRealtime();

        mInternetProfileIds = getResources().getIntArray(R.array.internet_profile_ids);
        log("internet_profile_ids:" + Arrays.toString(mInternetProfileIds));
    }

    private void registerForNotifications() {
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            // One MSimPhoneStateListener per slot, each created with its slot index.
            mListeners = new MPhoneStateListener[MSimTelephonyManager.getDefault().getPhoneCount()];
            for (int i = 0; i < mListeners.length; i++) {
                mListeners[i] = new MSimPhoneStateListener(this, i);
            }
        } else {
            mListeners = new MPhoneStateListener[] { new MPhoneStateListener(this) };
        }
        for (MPhoneStateListener listener : mListeners) {
            listener.register();
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.motorola.android.intent.action.ACTION_CALL_DISCONNECTED");
        filter.addAction("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW");
        filter.addAction("com.motorola.internal.intent.action.DATA_STALL_NOTIFICATION");
        filter.addAction("com.motorola.bach.modemstats.data-stall-non-fw");
        filter.addAction(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("com.motorola.bach.modemstats.time-on-rat");
        filter.addAction("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("com.motorola.bach.modemstats.time-on-ims-register");
        filter.addAction("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_VOICE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // A priority of 100 only affects the order among receivers of ordered broadcasts.
        filter.setPriority(100);

        registerReceiver(mReceiver, filter);
    }

    private void unregisterForNotifications() {
        // Expects registerForNotifications to have filled mListeners.
        for (MPhoneStateListener listener : mListeners) {
            listener.unregister();
        }
        unregisterReceiver(mReceiver);
    }

    private boolean isNormalDisconnect(String reason) {
        // The reason is matched against the enum names without regard to case. A null or unlisted
        // reason returns false, which sends the call to the failure or drop branch.
        return Connection.DisconnectCause.NORMAL.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.LOCAL.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.BUSY.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.INCOMING_MISSED.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.INCOMING_REJECTED.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.INVALID_NUMBER.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.NO_ANSWER.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.NO_USER_RESPONDING.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.POWER_OFF.toString().equalsIgnoreCase(reason)
                || Connection.DisconnectCause.FDN_BLOCKED.toString().equalsIgnoreCase(reason);
    }

    private String callDropCause(String cause) {
        // Groups raw disconnect causes for the drop event. For example CDMA_DROP becomes "RLF",
        // CDMA_INTERCEPT becomes "AbnormalNWRelease", and anything unlisted becomes "OTHER".
        if (Connection.DisconnectCause.CONGESTION.toString().equalsIgnoreCase(cause)) {
             return "RLF";
        } else if (Connection.DisconnectCause.CDMA_DROP.toString().equalsIgnoreCase(cause)) {
             return "RLF";
        } else if (Connection.DisconnectCause.CDMA_REORDER.toString().equalsIgnoreCase(cause)) {
             return "AbnormalNWRelease";
        } else if (Connection.DisconnectCause.CDMA_INTERCEPT.toString().equalsIgnoreCase(cause)) {
             return "AbnormalNWRelease";
        } else if (Connection.DisconnectCause.NORMAL_UNSPECIFIED.toString().equalsIgnoreCase(cause)) {
             return "AbnormalNWRelease";
        } else {
            return "OTHER";
        }
    }

    private void logVoiceCallDropEvent(boolean isIncoming,
                                       long disconnectTime,
                                       long duration,
                                       String cause) {
        log("logVoiceCallDropEvent, cause=" + cause);

        ModemStatsUtils modemStatsUtils = ModemStatsUtils.getInstance(this);

        CheckinEvent ce = null;

        // There are three outcomes. A normal cause logs a success event. A zero-duration outgoing
        // call logs an origination failure. Everything else, including zero-duration incoming
        // calls, logs a drop. Example: outgoing, duration 0, cause CONGESTION goes to
        // CALL_ORIG_FAILURE, while the same cause on an incoming call goes to CALL_DROP with type
        // "RLF".
        if (isNormalDisconnect(cause)) {
            log("log normal call drop");
            try {
                ce = new CheckinEvent("CALL_PERF_STATS_SUCCESS",
                                      "CALL_PERF_STATS_SUCCESS",
                                      CHECKIN_VERSION, disconnectTime);
                ce.setValue("roam_stat", mTM.isNetworkRoaming() ? "yes" : "no");
                ce.setValue("call_type", isIncoming? "MT" : "MO");
                ce.setValue("rssi", mRssi);
                ce.setValue("ecio", mEcio);
                ce.setValue("multi-rab", mTM.getDataState() == TelephonyManager.DATA_CONNECTED ? "yes" : "no");
                // Duration arrives in milliseconds and is reported in whole seconds, so 2500
                // becomes 2.
                ce.setValue("duration", duration/1000);
                ce.setValue("net_type", ratToString(mTM.getNetworkType()));
                ce.setValue("bt_stat", isBluetoothScoOn() ? "on" : "off");
                // The service state is the one cached from the last callback, not a fresh query.
                ce.setValue("svc_stat", serviceStateToString(mServiceState));
                ce.setValue("cause", TextUtils.isEmpty(cause) ? "unspecified" : cause);
            } catch (Exception e) {
                e.printStackTrace();
            }

            modemStatsUtils.logEvent(ce);
            modemStatsUtils.logLocationEvent("CALL_PERF_STATS_SUCCESS",
                                             disconnectTime);
        } else if (duration == 0 && !isIncoming) {
            log("MO call failure");
            try {
                ce = new CheckinEvent("CALL_PERF_STATS",
                                      "CALL_ORIG_FAILURE",
                                      CHECKIN_VERSION, disconnectTime);
                ce.setValue("roam_stat", mTM.isNetworkRoaming() ? "yes" : "no");
                ce.setValue("net_type", ratToString(mTM.getNetworkType()));
                ce.setValue("rssi", mRssi);
                ce.setValue("ecio", mEcio);
                ce.setValue("multi-rab", mTM.getDataState() == TelephonyManager.DATA_CONNECTED ? "yes" : "no");
                ce.setValue("call_type", "Voice");
                ce.setValue("cause", TextUtils.isEmpty(cause) ? "unspecified" : cause);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The dropbox line is built from the cause alone and does not depend on whether the
            // check-in event was built.
            modemStatsUtils.addToDropbox("CALL_ORIG_FAILURE",
                                         "ts: " + disconnectTime + ","
                                         + "Type: "
                                         + "unspecified" + ","
                                         + "Subtype: "
                                         + (TextUtils.isEmpty(cause) ? "unspecified" : cause),
                                         false);
            modemStatsUtils.logEvent(ce);
            modemStatsUtils.logLocationEvent("CALL_ORIG_FAILURE",
                                             disconnectTime);
        } else {
            log("log abnormal call drop");
            try {
                ce = new CheckinEvent("CALL_PERF_STATS",
                                      "CALL_DROP",
                                      CHECKIN_VERSION, disconnectTime);
                ce.setValue("roam_stat", mTM.isNetworkRoaming() ? "yes" : "no");
                ce.setValue("net_type", ratToString(mTM.getNetworkType()));
                ce.setValue("rssi", mRssi);
                ce.setValue("ecio", mEcio);
                ce.setValue("multi-rab", mTM.getDataState() == TelephonyManager.DATA_CONNECTED ? "yes" : "no");
                ce.setValue("duration", duration/1000);
                // The drop event records both the grouped cause and the raw cause string, so for
                // example "RLF" and "CONGESTION".
                ce.setValue("cause", callDropCause(cause));
                ce.setValue("cause_info", TextUtils.isEmpty(cause) ? "unspecified" : cause);
                ce.setValue("bt_stat", isBluetoothScoOn() ? "on" : "off");
                ce.setValue("call_type", isIncoming ? "MT" : "MO");
            } catch (Exception e) {
                e.printStackTrace();
            }
            modemStatsUtils.addToDropbox("CALL_DROP",
                                         "ts: " + disconnectTime + ","
                                         + "Type: "
                                         + callDropCause(cause) + ","
                                         + "Subtype: "
                                         + (TextUtils.isEmpty(cause) ? "unspecified" : cause),
                                         false);
            modemStatsUtils.logEvent(ce);
            modemStatsUtils.logLocationEvent("CALL_DROP", disconnectTime);
        }
    }

    private void datastallStart(String type, String cause) {
        // At most one stall is timed at a time. A second start while one is open is ignored and
        // keeps the first start time and cause.
        if (mDataStallStartData != null) {
            log("already in data stall, return");
            return;
        }

        log("data stall start, type=" + type + ", cause=" + cause);
        mDataStallStartData = new DataStallStartData();
        mDataStallStartData.mTime = System.currentTimeMillis();
        mDataStallStartData.mStart = SystemClock.elapsedRealtime();
        mDataStallStartData.mType = type;
        mDataStallStartData.mCause = cause;
        mDataStallStartData.mRoaming = mTM.isNetworkRoaming();
        // Multi-RAB here means a call is not idle when the stall starts.
        mDataStallStartData.mMultiRab = mTM.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        mDataStallStartData.mTethered = isTethered();
        mDataStallStartData.mGoogleAccount = isGoogleAccountSetup();
        // For the three modem-reported types, the network type comes from the OEM hook's
        // technology field. Other types use the current network type.
        if("PDN Establishment Failure".equalsIgnoreCase(type) ||
                "NW Release".equalsIgnoreCase(type) ||
                "Modem Internal Release".equalsIgnoreCase(type)) {
            mDataStallStartData.mNetworkType = mOemHookNW;
        } else {
            mDataStallStartData.mNetworkType = mTM.getNetworkType();
        }
        mDataStallStartData.mRssi = mRssi;
        mDataStallStartData.mEcio = mEcio;
        mDataStallStartData.mSinr = getSINR();
        mDataStallStartData.mDisplayOn = mDisplayOn;

        // "UE Release" stalls are written to dropbox and location right away. Other types wait for
        // an alarm, so they are reported only if they last.
        if ("UE Release".equalsIgnoreCase(type)) {
            log("data stall start,from fw");
            ModemStatsUtils.getInstance(this).logLocationEvent("DATA_STALL",
                                                               mDataStallStartData.mTime);
            ModemStatsUtils.getInstance(this).addToDropbox("DATA_STALL",
                                                           "ts: " + mDataStallStartData.mTime
                                                           + ",Type: "
                                                           + mDataStallStartData.mType
                                                           + ",Subtype: "
                                                           + mDataStallStartData.mCause,
                                                           false);
        } else {
            log("data stall start,NOT from fw,start timer");
            // The delay comes from a system property and defaults to 60000 ms, one minute.
            long delayInMs = SystemProperties.getInt("persist.modem.stat.alarm", 60000);
            AlarmManager alarmManager= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.motorola.bach.modemstats.data-stall-non-fw");
            // Request code 0 with FLAG_UPDATE_CURRENT gives back the same PendingIntent each time,
            // so re-arming replaces the earlier alarm.
            mAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME does not wake the device, so the alarm may fire late while the
            // device sleeps.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayInMs, mAlarmIntent);
        }
    }

    private void logDataStallEvent() {
        if (mDataStallStartData == null) {
            log("data stall not start, return");
            return;
        }

        log("logDataStallEvent");
        // The alarm is cancelled first, so a stall that ends before the delay never produces the
        // delayed dropbox entry.
        cancelDataStallAlarm();
        // The duration is counted in whole seconds from the start snapshot. Example: 19.9 s
        // truncates to 19 and falls under the 20-second threshold below.
        long duration = (SystemClock.elapsedRealtime() - mDataStallStartData.mStart)/1000;

        ModemStatsUtils modemStatsUtils = ModemStatsUtils.getInstance(this);
        CheckinEvent ce = null;
        try {
            ce = new CheckinEvent("CALL_PERF_STATS",
                                  "DATA_STALL",
                                  CHECKIN_VERSION, mDataStallStartData.mTime);
            ce.setValue("roam_stat", mDataStallStartData.mRoaming ? "yes" : "no");
            ce.setValue("net_type", ratToString(mDataStallStartData.mNetworkType));
            ce.setValue("rssi", mDataStallStartData.mRssi);
            ce.setValue("ecio", mDataStallStartData.mEcio);
            ce.setValue("multi-rab",mDataStallStartData.mMultiRab ? "yes" : "no");
            ce.setValue("tether_stat", mDataStallStartData.mTethered ? "yes" : "no");
            ce.setValue("cause", mDataStallStartData.mType);
            ce.setValue("cause_info", TextUtils.isEmpty(mDataStallStartData.mCause) ? "unspecified" : mDataStallStartData.mCause);
            ce.setValue("duration", duration);
            ce.setValue("sinr", mDataStallStartData.mSinr);
            ce.setValue("google_acc", mDataStallStartData.mGoogleAccount ? "yes" : "no");
            // The screen value is only ever raised from off to on, so the event reports on if the
            // screen was on at either the start or the end.
            if (!mDataStallStartData.mDisplayOn && mDisplayOn) {
                mDataStallStartData.mDisplayOn = mDisplayOn;
            }
            ce.setValue("display_on", mDataStallStartData.mDisplayOn ? "yes" : "no");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // non-FW data stalls shorter than 20 seconds are omitted
        if (!mDataStallStartData.mType.equals("UE Release") && duration < 20) {
            log("data stall time is shorter then 20 sec, omit it.");
            log("omitted data stall info is "  + "cause: " + mDataStallStartData.mType
                + "cause_info: " + mDataStallStartData.mCause + "Time of Stall: " + mDataStallStartData.mTime
                + "duration: " + duration);
        } else {
            modemStatsUtils.logEvent(ce);
        }
        // The open stall is cleared whether the event was logged or omitted, so the next start is
        // accepted.
        mDataStallStartData = null;
    }

    private void logOutOfServiceEvent() {
        // Needs mVoiceOOSStartData to be non-null. Its only caller checks that first.
        log("logOutOfServiceEvent, cause=" + mVoiceOOSStartData.mCause);

        // Example: an outage starting at elapsed 1000000 ms and ending at 1045500 ms gives 45
        // seconds.
        long duration = (SystemClock.elapsedRealtime() - mVoiceOOSStartData.mStart)/1000;

        ModemStatsUtils modemStatsUtils = ModemStatsUtils.getInstance(this);
        CheckinEvent ce = null;
        try {
            ce = new CheckinEvent("MOT_OUT_OF_SERVICE",
                                  "OUT_OF_SERV",
                                  CHECKIN_VERSION, mVoiceOOSStartData.mTime);
            ce.setValue("duration", duration);
            ce.setValue("cause", TextUtils.isEmpty(mVoiceOOSStartData.mCause) ? "unspecified" : mVoiceOOSStartData.mCause);

        } catch (Exception e) {
            e.printStackTrace();
        }

        modemStatsUtils.logEvent(ce);
    }

    private void logHOEvent(int newNetworkType) {
        log("logHOEvent, old network type=" + mNetworkType + ", new network type=" + newNetworkType);
        long now = System.currentTimeMillis();
        // A handover restarts both data session clocks, so time before the handover is not counted
        // in the next idle or active span.
        mData_Active_Session_Start = mData_Idle_Session_Start = SystemClock.elapsedRealtime();
        ModemStatsUtils modemStatsUtils = ModemStatsUtils.getInstance(this);
        CheckinEvent ce = null;

        try {
            ce = new CheckinEvent("CALL_PERF_HO_SUCCESS",
                                  "HO_STATS",
                                  CHECKIN_VERSION, now);
            // The old and new types are logged as raw TelephonyManager integers, not as the
            // 2G/3G/4G strings used elsewhere.
            ce.setValue("old_net_type", mNetworkType);
            ce.setValue("new_net_type", newNetworkType);
            ce.setValue("rssi", mRssi);
            ce.setValue("ecio", mEcio);
            ce.setValue("roam_stat", mTM.isNetworkRoaming() ? "yes" : "no");
            // The handover type field carries the current data connection state integer.
            ce.setValue("ho_type", mTM.getDataState());
        } catch (Exception e) {
            e.printStackTrace();
        }

        modemStatsUtils.logEvent(ce);
        modemStatsUtils.logLocationEvent("CALL_PERF_HO_SUCCESS", now);
    }

    private void logRATChangedEvent() {
        log("logRATChangedEvent");

        // Cancelling first makes the check below always re-arm, so the periodic report fires one
        // full delay after the latest RAT change.
        if (mTsrAlarmIntent != null) {
            cancelTimeOnRatAlarm();
        }

        log("start time on rat timer");

        if (mTsrAlarmIntent == null) {
            log("time on rat timer start");
            // Defaults to 43200000 ms, which is 12 hours. handleTimeOnRatAlarm calls back into
            // this method, so with no RAT changes a report is produced about every 12 hours.
            long delayInMs = SystemProperties.getInt("persist.modem.tsr.alarm", 43200000);
            AlarmManager alarmManager= (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.motorola.bach.modemstats.time-on-rat");
            mTsrAlarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayInMs, mTsrAlarmIntent);
        }

        // When coming from an unknown type, the clock just starts and no event is logged, because
        // there was no RAT to report time on.
        if (mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            mStartTimeRatChange = SystemClock.elapsedRealtime();
        } else {
            // A zero start means this is the first known RAT, so the duration is measured from
            // now, which gives 0 seconds.
            if (mStartTimeRatChange == 0) {
                mStartTimeRatChange = SystemClock.elapsedRealtime();
            }

            long now = SystemClock.elapsedRealtime();
            long duration = (now - mStartTimeRatChange)/1000;

            mStartTimeRatChange = now;

            ModemStatsUtils modemStatsUtils = ModemStatsUtils.getInstance(this);
            // The open session is added before reporting. Example: dormant with idle started 40 s
            // ago adds 40 to mIdle_duration. Any other stored direction adds the time since the
            // active start, even when no active session is running.
            if(mDataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT) {
                mIdle_duration += ((SystemClock.elapsedRealtime() - mData_Idle_Session_Start)/1000);
            } else {
                mActive_duration += ((SystemClock.elapsedRealtime() - mData_Active_Session_Start)/1000);
            }

            CheckinEvent ce = null;
            try {
                ce = new CheckinEvent("MOT_TIME_ON_RAT",
                                    "TIME_SPEND_ON_RAT",
                                    CHECKIN_VERSION, System.currentTimeMillis());
                ce.setValue("duration", duration);
                ce.setValue("net_type", ratToString(mNetworkType));
                ce.setValue("active_duration", mActive_duration);
                ce.setValue("idle_duration", mIdle_duration);
                ce.setValue("rssi", mRssi);
            } catch (Exception e) {
                e.printStackTrace();
            }

            modemStatsUtils.logEvent(ce);
            // All four counters start again after each report, so each event covers only the time
            // since the previous one.
            mActive_duration = 0;
            mIdle_duration = 0;
            mIdle_Voice_Duration = 0;
            mActive_Voice_Duration = 0;

        }
    }

    private boolean isNormalDataDisconnect(String reason) {
        // Returning true means the disconnect is expected and no stall is started. The checks run
        // in order and the first match wins. A null reason matches none of the string checks, so
        // only the state checks can excuse it.
        log("isNormalDataDisconnect, reason=" + reason);

        if ("radioTurnedOff".equalsIgnoreCase(reason)) {
            log("ignore, airplane mode on");
            return true;
        }

        // ignore disconnect caused by misc(airplane mode, mobile data disabled)
        if (isAirplaneModeOn()) {
            log("ignore, airplane mode on");
            return true;
        }

        // Uses the deprecated ConnectivityManager mobile-data getter, as the stall notification
        // handler also does.
        if (!mCM.getMobileDataEnabled()) {
            log("ignore, mobile data disabled");
            return true;
        }

        // ignore disconnect caused by wifi connected
        if ("wifiConnected".equalsIgnoreCase(reason) || isWifiConnected()) {
            log("ignore, wifi connected");
            return true;
        }

        // ignore disconnect caused by ethernet connected
        if ("ethernetConnected".equalsIgnoreCase(reason) || isEthernetConnected()) {
            log("ignore, ethernet connected");
            return true;
        }

        // ignore disconnect caused by misc(data disabled, roaming, out of service)
        if ("dataDisabled".equalsIgnoreCase(reason)) {
            log("ignore, Data disabled");
            return true;
        }

        // Checks the cached data registration state from the last service-state callback.
        if (mDataServiceState != ServiceState.STATE_IN_SERVICE) {
            log("ignore, out of service");
            return true;
        }

        if (isDataRoamingOff()) {
            log("ignore, data roaming off");
            return true;
        }

        // ignore disconnect caused by APN(changed, switched, default)
        if ("apnChanged".equalsIgnoreCase(reason)) {
            log("ignore, APN changed");
            return true;
        }

        if ("apnSwitched".equalsIgnoreCase(reason)) {
            log("ignore, APN switched");
            return true;
        }

        if ("restoreDefaultApn".equalsIgnoreCase(reason)) {
            log("ignore, restore default APN");
            return true;
        }

        // ignore disconnect caused by misc(2G Voice Call, network type changed, tracker dispose)
        if ("2GVoiceCallStarted".equalsIgnoreCase(reason)) {
            log("ignore, 2G voice call started");
            return true;
        }

        if ("nwTypeChanged".equalsIgnoreCase(reason)) {
            log("ignore, network type changed");
            return true;
        }

        if ("dataDetached".equalsIgnoreCase(reason) || "cdmaDataDetached".equalsIgnoreCase(reason)) {
            log("ignore, data detached");
            return true;
        }

        if ("TrackerDispose".equalsIgnoreCase(reason)) {
            log("ignore, tracker dispose");
            return true;
        }

        if ("RadioAvailable".equalsIgnoreCase(reason)) {
            log("ignore, radio available");
            return true;
        }

        if ("ModemDataProfileReady".equalsIgnoreCase(reason)) {
            log("ignore, modem data profile ready");
            return true;
        }

        if ("roamingOn".equalsIgnoreCase(reason)) {
            log("ignore, roaming on");
            return true;
        }

        if ("DroppedByModem".equalsIgnoreCase(reason)) {
            log("ignore, dropped by modem");
            return true;
        }

        if ("dataEnabled".equalsIgnoreCase(reason)) {
            log("ignore, data enabled");
            return true;
        }

        return false;
    }

     private boolean isDataRoamingOff () {
        ContentResolver resolver = getContentResolver();
        // The roaming-off check applies only when the vendor setting enables it. It is true only
        // when the device is roaming and the secure data-roaming setting is 0.
        if (MotorolaSettings.getInt(resolver, "data_roaming_access_feature_enabled", 0) == 1) {
            if (mTM.isNetworkRoaming() && Settings.Secure.getInt(resolver, Settings.Secure.DATA_ROAMING, 0) == 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
     }

    private boolean isMobileDataConnected() {
        boolean isConnected = false;

        // Only the active network is examined, so this is false whenever another network type is
        // the default, even if mobile data is also up.
        NetworkInfo ni = mCM.getActiveNetworkInfo();
        if ((ni != null) && (ni.getType() == ConnectivityManager.TYPE_MOBILE)) {
            isConnected = ni.isConnected();
        }

        return isConnected;
    }

    private boolean isWifiConnected() {
        boolean isConnected = false;

        NetworkInfo ni = mCM.getActiveNetworkInfo();
        if ((ni != null) && (ni.getType() == ConnectivityManager.TYPE_WIFI)) {
            isConnected = ni.isConnected();
        }

        return isConnected;
    }

    private boolean isEthernetConnected() {
        boolean isConnected = false;

        NetworkInfo ni = mCM.getActiveNetworkInfo();
        if ((ni != null) && (ni.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            isConnected = ni.isConnected();
        }

        return isConnected;
    }

    private boolean isAirplaneModeOn() {
        // Reads the global airplane-mode key through the System settings table and treats any
        // non-zero value as on.
        return (Settings.System.getInt(getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    private boolean isBluetoothScoOn() {
        // With no AudioManager, SCO is reported as off.
        return (mAM == null) ? false : mAM.isBluetoothScoOn();
    }

    private boolean isGoogleAccountSetup() {
        boolean isSetup = false;
        AccountManager am = AccountManager.get(this);
        if (am != null) {
            // True if at least one account of the queried type exists on the device.
            Account[] as = am.getAccountsByType("com.google");
            if (as!= null && as.length > 0) {
                isSetup = true;
            }
        }

        return isSetup;
    }

    private boolean isTethered() {
        String[] tethered = mCM.getTetheredIfaces();
        String[] wifiRegexs = mCM.getTetherableWifiRegexs();
        String[] usbRegexs = mCM.getTetherableUsbRegexs();
        String[] bluetoothRegexs = mCM.getTetherableBluetoothRegexs();
        boolean wifiTethered = false;
        boolean usbTethered = false;
        boolean bluetoothTethered = false;

        log("tethered=" + tethered);
        log("wifiRegexs=" + wifiRegexs);
        log("usbRegexs=" + usbRegexs);
        log("bluetoothRegexs=" + bluetoothRegexs);

        // Every tethered interface name is matched as a regular expression against the Wi-Fi, USB
        // and Bluetooth patterns. The result is true if any single interface matches any pattern.
        for (String iface : tethered) {
            for (String regex : wifiRegexs) {
                if (iface.matches(regex)) {
                    wifiTethered = true;
                    break;
                }
            }
            for (String regex : usbRegexs) {
                if (iface.matches(regex)) {
                    usbTethered = true;
                    break;
                }
            }
            for (String regex : bluetoothRegexs) {
                if (iface.matches(regex)) {
                    bluetoothTethered = true;
                    break;
                }
            }
        }

        log("wifiTethered=" + wifiTethered
                + ", usbTethered=" + usbTethered
                + ", bluetoothTethered=" + bluetoothTethered);
        return wifiTethered || usbTethered || bluetoothTethered;
    }

    private boolean hasRATChanged(int newNetworkType) {
        boolean ratChanged = false;
        // Only a change of network class counts. A change between two types in the same class
        // returns false.
        int oldClass = MPhoneStateListener.getNetworkClass(mNetworkType);
        int newClass = MPhoneStateListener.getNetworkClass(newNetworkType);
        if (oldClass != newClass) {
            ratChanged = true;
        }

        return ratChanged;
    }

    static String ratToString(int networkType) {
        String str;

        // Unknown or unlisted classes become "NA", so an UNKNOWN network type is reported as "NA".
        switch (MPhoneStateListener.getNetworkClass(networkType)) {
            case MPhoneStateListener.NETWORK_CLASS_2_G:
                str = "2G";
                break;
            case MPhoneStateListener.NETWORK_CLASS_3_G:
                str = "3G";
                break;
            case MPhoneStateListener.NETWORK_CLASS_4_G:
                str = "4G";
                break;
            default:
                str = "NA";
                break;
         }

         return str;
    }

    private String serviceStateToString(int serviceState) {
        String str;

        // STATE_POWER_OFF and any unlisted value both map to "OFF".
        switch (serviceState) {
            case ServiceState.STATE_IN_SERVICE:
                str = "IN";
                break;
            case ServiceState.STATE_OUT_OF_SERVICE:
                str = "OUT";
                break;
            case ServiceState.STATE_EMERGENCY_ONLY:
                str = "EMER";
                break;
            case ServiceState.STATE_POWER_OFF:
            default:
                str = "OFF";
                break;
        }

        return str;
    }

    int getSINR() {
        return 0;
    }

    private void log(String s) {
        Log.d(ModemStatsService.TAG, s);
    }

    // 0 on a single SIM, else the slot of the default data subscription
    int getActiveDataSubscription() {
        if (!MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            return 0;
        }
        // The slot of the default data subscription can be out of range, and getListener then
        // falls back to slot 0.
        return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultDataSubscriptionId());
    }

    String getSimOperator(int subscription) {
        return MSimTelephonyManager.getDefault().getSimOperator(subscription);
    }

    boolean isPhoneProvisioned() {
        // Provisioned here means the SIM is in the READY state, checked only on the default
        // TelephonyManager.
        return mTM.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    // starts a link-lost stall, or reports the cause to the stall that is open
    private void startDataStall(String type, String cause) {
        if (mDataStallInstance != null) {
            // When a stall is already open, the new cause is passed to it with a network type.
            // Disconnect and panic reports use the current type, and modem-reported types use the
            // OEM hook's type.
            mDataStallInstance.nextDataStallReported(cause, "PDNDisconnect".equals(type)
                    || "ModemPanic".equals(type) ? mTM.getNetworkType() : mOemHookNW);
            return;
        }
        log("data stall start, type=" + type + ", cause=" + cause);
        // Only the link-lost stall class is built here. Ping-failure and framework stalls are
        // built in handleDataStallNotification.
        mDataStallInstance = new DataStallNoLink(this, type, cause);
        mOemCauseString = null;
        mDataStallInstance.onStart();
    }

    private void onDataConnected(int type) {
        // The open stall decides whether a connection ends it. It is dropped only when
        // onDataConnected returns true.
        if (mDataStallInstance != null && mDataStallInstance.onDataConnected(type)) {
            mDataStallInstance = null;
        }
    }

    // in multi-SIM, the listener of the intent's subscription, else of the active data one
    private MPhoneStateListener getListener(Intent intent) {
        // A subscription extra outside the listener array, for example 5 with two listeners, or a
        // negative slot, falls back to listener 0.
        int subscription = intent.getIntExtra("subscription", getActiveDataSubscription());
        return mListeners[subscription >= 0 && subscription < mListeners.length ? subscription : 0];
    }

    void stopDataStall() {
        // Calls onStop before dropping the reference, so the stall can finish its own reporting.
        if (mDataStallInstance != null) {
            mDataStallInstance.onStop();
            mDataStallInstance = null;
        }
    }

    private void handleShutdown() {
        log("handleShutdown");

        // At shutdown each listener closes its open outage and time-on-RAT period, so those
        // intervals are reported before power-off, and then any open stall is stopped.
        for (MPhoneStateListener listener : mListeners) {
            listener.stopVoiceOutOfServiceAndLogEvent();
            listener.logRATChangedEvent();
        }
        stopDataStall();
    }

    private void handleVoiceCallDisconnect(Intent intent) {
        // Missing extras default to an outgoing call with time 0, duration 0 and a null cause, and
        // a null cause is logged as a drop or origination failure.
        boolean isIncoming = intent.getBooleanExtra("incoming", false);
        long disconnectTime = intent.getLongExtra("disconnected_time", 0);
        long duration = intent.getLongExtra("duration", 0);
        String cause = intent.getStringExtra("disconnected_cause");
        log("handleVoiceCallDisconnect, isIncoming=" + isIncoming
                + ", disconnectTime=" + disconnectTime
                + ", duration=" + duration
                + ", cause=" + cause);
        logVoiceCallDropEvent(isIncoming, disconnectTime, duration, cause);
    }

    private void handleConnectivityAction(Intent intent) {
        log("handleConnectivityAction");
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        log("handleConnectivityAction: network info = ["+ info + "]");
        if (info == null) {
            log("ignore, network info is null");
            return;
        }

        int networkType = info.getType();
        State state = info.getState();

        // A Wi-Fi or Ethernet connection can end an open stall. Every other non-mobile broadcast,
        // and every non-connected Wi-Fi or Ethernet state, is ignored.
        if ((state == State.CONNECTED)&& ((networkType == ConnectivityManager.TYPE_WIFI) || (networkType == ConnectivityManager.TYPE_ETHERNET))) {
            log("logDataStallEvent for Wifi/Ethernet is connected");
            onDataConnected(networkType);
            return;
        } else if (networkType != ConnectivityManager.TYPE_MOBILE) {
            log("ignore, mobile data network info is null");
            return;
        }

        // Only changes of the mobile state go further. Intermediate states such as CONNECTING are
        // stored at the end but start nothing.
        if (mDataConnectionState == state) {
            return;
        }

        String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        log("mobile data state changed, old state=" + mDataConnectionState
                + ", new state=" + state
                + ", reason=" + reason);

        if (state == State.CONNECTED) {
            mStartTimeDataConnected = SystemClock.elapsedRealtime();
            onDataConnected(networkType);
        } else if (state == State.DISCONNECTED) {
            // If Wi-Fi or Ethernet is active, the reason is replaced so isNormalDataDisconnect
            // excuses the disconnect as a network switch.
            if (isWifiConnected()) {
                reason = "wifiConnected";
            } else if (isEthernetConnected()) {
                reason = "ethernetConnected";
            }

            // The reason is saved before classification, and it clears the "unspecified" marker
            // that a later OEM hook checks to see whether this broadcast has arrived.
            mLastReason = reason == null ? "unspecified" : reason;
            mDataActivity = false;
            if (!isNormalDataDisconnect(reason)) {
                startDataStall("PDNDisconnect", reason);
            } else {
                // An expected disconnect can still start a stall that an earlier OEM hook left
                // pending, unless its reason is tracker dispose or network type change. Either way
                // the pending state and the last reason are reset.
                if (mDataStallStartPending) {
                    if (!"TrackerDispose".equalsIgnoreCase(reason) &&
                            !"nwTypeChanged".equalsIgnoreCase(reason)) {
                        startDataStall(mPendingCause, mPendingCauseInfo);
                    }
                    mLastReason = "unspecified";
                    mDataStallStartPending = false;
                }
            }
        }

        mDataConnectionState = state;
    }

    private void handleDataStallNotification(Intent intent) {
        boolean status = intent.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false);
        log("handleDataStallNotification, status=" + status
                + ", type=" + intent.getStringExtra("com.motorola.internal.intent.extra.DATA_STALL_TYPE")
                + ", cause=" + intent.getStringExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE"));
        // A new stall is created only when none is open and the notification says a stall has
        // started. Airplane mode, mobile data off and roaming-off stop the creation.
        if (status && mDataStallInstance == null) {
            if (isAirplaneModeOn()) {
                log("ignore, airplane mode on");
                return;
            }

            if (!mCM.getMobileDataEnabled()) {
                log("ignore, mobile data disabled");
                return;
            }

            if (isDataRoamingOff()) {
                log("ignore, data roaming off");
                return;
            }

            // A ping-failure cause builds a stall that starts at the time in the intent extra, or
            // at 0 when the extra is missing. Every other cause builds a framework-initiated
            // stall.
            if ("pingFailure".equals(intent.getStringExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE"))) {
                mDataStallInstance = new DataStallPingFailure(this, intent.getLongExtra(
                        "com.motorola.internal.intent.extra.DATA_STALL_START_TIME", 0));
            } else {
                mDataStallInstance = new DataStallFwInitiated(this);
            }
            mDataStallInstance.onStart();
        } else if (mDataStallInstance != null && mDataStallInstance.onDataStallNotification(intent)) {
            mDataStallInstance = null;
        }
    }

    private void handleOemHookStuckIn3G(int cause) {
        log("handleOemHookStuckIn3G, cause=" + cause);
        ModemStatsUtils modemStatsUtils = ModemStatsUtils.getInstance(this);
        long now = System.currentTimeMillis();
        // Only cause codes 0 and 1 are recorded. Any other value is logged and dropped.
        switch (cause) {
            case 0:
            case 1:
                CheckinEvent ce = null;
                try {
                    ce = new CheckinEvent("MODEM_TRIG_LOG",
                                          "DATA_STUCK_IN_3G",
                                          CHECKIN_VERSION, now);
                    ce.setValue("stuck_cause", String.valueOf(cause));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                modemStatsUtils.addToDropbox("DATA_STUCK_IN_3G",
                                             "ts: " + now + ","
                                             + "Cause: " + cause,
                                             false);
                modemStatsUtils.logEvent(ce);
                break;
            default:
                log("invalid cause code, igore");
                break;
        }
    }

    private void handleOemHook(Intent intent) {
        // OEM hooks are ignored while Wi-Fi or Ethernet is the active network.
        if (isWifiConnected()) {
            log("handleOemHook return for wifi connected");
            return;
        }

        if (isEthernetConnected()) {
            log("handleOemHook return for Ethernet connected");
            return;
        }

        // The payload needs at least 9 bytes: a 4-byte message type, four bytes that are not read,
        // and an event byte at index 8.
        byte[] data = intent.getByteArrayExtra("data");
        log("handleOemHook, data=" + bytesToHexString(data));

        // format: <message type> + <oem hook message format>
        if (data == null || data.length < 9) {
            log("return, invalid data");
            return;
        }

        // The first four bytes are combined with the most significant byte first.
        int oemHookMsgType = (data[0]<<24)|(data[1]<<16)|(data[2]<<8)|data[3];

        // 0x000B0004: data stuck in 3G
        if (oemHookMsgType == 0x000B0004) {
            handleOemHookStuckIn3G(data[8]);
            return;
        }

        if (oemHookMsgType != 0x000B0003) {
            log("ignore, not oem hook 000B0003");
            return;
        }

        // 0: data call setup failure, 1: data call disconnect
        byte event = data[8];
        // Only events 0 and 1 are acted on. Other event values stop processing before the fields
        // are parsed.
        if (!(event == 0
              || event == 1)) {
            log("ignore, OEM hook not for data call setup failure and data call disconnect.");
            return;
        }

        // The value -1 and null mean the field was absent. The cause selection below relies on
        // these markers.
        byte[] networkCause = null;
        int localCause = -1;

        byte technology = -1;
        byte profileId = -1;
        byte handoverAttach = -1;

        // tag-length-value fields after the event byte
        for (int i = 9, j = 0; i < data.length-1; i += j) {
            byte tag = data[i++];
            byte length = data[i++];

            log("tag = " + tag + ", length = " + length);

            switch (tag) {
                case 0: // technology
                    if (i >= data.length || length != 1) {
                        log("OEM hook msg missing Technology field, or length is not 1 byte.");
                        return;
                    }
                    technology = data[i];
                    break;
                case 1: // network cause
                    // The multi-byte fields must be exactly 4 bytes, and the last one must fit in
                    // the array. A bad field aborts the whole message.
                    if (i+length-1 >= data.length || length != 4) {
                        log("OEM hook msg missing bytes for Network Cause, or length is not 4 bytes.");
                        return;
                    }
                    networkCause = new byte[length];
                    System.arraycopy(data, i, networkCause, 0, length);
                    break;
                case 2: // profile id
                    if (i >= data.length || length != 1) {
                        log("OEM hook msg missing Profile ID field, or length is not 1 byte.");
                        return;
                    }
                    profileId = data[i];
                    break;
                case 3: // local cause
                    if (i+length-1 >= data.length || length != 4) {
                        log("OEM hook msg missing enough bytes for Local cause, or length is not 4 bytes.");
                        return;
                    }
                    // The four bytes are read as unsigned and combined big-endian. Example: 00 00
                    // 01 02 gives 258.
                    localCause = ((data[i] & 0xff) << 24)|((data[i+1] & 0xff) << 16)|((data[i+2] & 0xff) << 8)|(data[i+3] & 0xff);
                    break;
                case 4: // handover attach
                    if (i >= data.length || length != 1) {
                        log("OEM hook msg missing Handover Attach field, or length is not 1 byte.");
                        return;
                    }
                    handoverAttach = data[i];
                    break;
            }
            // Masking makes a length byte above 127 count as unsigned when advancing, for example
            // 0x80 skips 128 bytes.
            j = length & 0xff;
        }

        log("event=" + event + ", technology=" + technology
                             + ", profileId=" + profileId
                             + ", networkCause=" + bytesToHexString(networkCause)
                             + ", localCause=" + localCause
                             + ", handoverAttach=" + handoverAttach);

        // The network type is updated from every type-3 hook with a valid event, even when the
        // profile check below then ignores the hook.
        mOemHookNW = transOemNwToFwNw(technology);

        // only handle the hook if the profile id belongs to an internet profile

        boolean match = false;

        // The scan stops at the first match. A missing profile tag leaves -1, which matches only
        // if the resource list contains -1.
        for (int i = 0; !match && i < mInternetProfileIds.length; i++) {
            if (mInternetProfileIds[i] == profileId) {
                match = true;
            }
        }

        if (!match) {
            log("ignore, oem hook not for internet PDN");
            return;
        }

        String cause;

        // A network cause takes priority over a local cause. With neither present, the cause is
        // "unspecified".
        if (networkCause != null) {
            int type = (networkCause[0] & 0xff) << 8 | (networkCause[1] & 0xff);
            int code = (networkCause[2] & 0xff) << 8 | (networkCause[3] & 0xff);
            cause = interpretCdmaNetworkCause(type, code);
        } else if (localCause != -1) {
            cause = String.valueOf(localCause);
        } else {
            cause = "unspecified";
        }

        log("handleOemHook, cause=" + cause);
        mOemCauseString = cause;

        // lastReason "unspecified" means the disconnected intent has not been received yet,
        // so the data stall start waits for it

        if (mSimRemoved) {
            log("ignore, data stall when user removes Sim Card");
            return;
        }

        // A setup failure is ignored if mobile data has already connected again. Otherwise it
        // starts or extends a stall at once.
        if (event == 0) {
            if (isMobileDataConnected()) {
                log("ignore Data setup failure, mobile data is connected now");
                return;
            }

            startDataStall("PDN Establishment Failure", cause);
        } else if (event == 1) {
            // A disconnect that follows a tracker-dispose or network-type-change reason during a
            // hard handoff is treated as expected. The marker is reset so the next hook is judged
            // on its own.
            if ("TrackerDispose".equalsIgnoreCase(mLastReason) ||
                    "nwTypeChanged".equalsIgnoreCase(mLastReason)) {
                if (isHardHandoff()) {
                    log("ignore, handoff or out of service scenario");
                    mLastReason = "unspecified";
                    return;
                }
            } else if ("unspecified".equalsIgnoreCase(mLastReason)) {
                log("DataStall start pending reception of Connectivity intent");
                mDataStallStartPending = true;
            }
            // On the immediate path, a local cause means a modem-internal release and a network
            // cause means a network release. A hook with neither starts nothing.
            if (!mDataStallStartPending) {
                mLastReason = "unspecified";
                if (localCause != -1){
                    startDataStall("Modem Internal Release", cause);
                } else if (networkCause != null) {
                    startDataStall("NW Release", cause);
                }
            } else {
                // The pending type is set only when a cause field was present. Otherwise it keeps
                // its earlier value, while the cause info is always replaced.
                if (localCause != -1){
                    mPendingCause = "Modem Internal Release";
                } else if (networkCause != null) {
                    mPendingCause = "NW Release";
                }
                mPendingCauseInfo = cause;
            }
        }
    }

     private void handleDataStallAlarm(Intent intent) {
        log("handleDataStallAlarm, intent=" + intent);
        // The dropbox entry is written only while a stall is being timed and its alarm is still
        // armed. Clearing mAlarmIntent afterwards means cancelDataStallAlarm finds nothing left to
        // cancel.
        if (mDataStallStartData == null) {
            log("NOT in data stall, return");
            return;
        }
        if (mAlarmIntent == null) {
            log("mAlarmIntent is NULL!! return");
            return;
        }
        log("handleDataStallAlarm, add to dropbox");
        ModemStatsUtils.getInstance(this).logLocationEvent("DATA_STALL",
                                                           mDataStallStartData.mTime);
        ModemStatsUtils.getInstance(this).addToDropbox("DATA_STALL",
                                                           "ts: " + mDataStallStartData.mTime
                                                           + ",Type: "
                                                           + mDataStallStartData.mType
                                                           + ",Subtype: "
                                                           + mDataStallStartData.mCause,
                                                           false);
        mAlarmIntent = null;
    }

    private void cancelDataStallAlarm() {
        log("cancelDataStallAlarm");
        // Safe to call when no alarm is armed. The field is cleared so a later call does nothing.
        if (mAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mAlarmIntent);
            mAlarmIntent = null;
        }
    }

    private void handleTimeOnRatAlarm(Intent intent) {
        log("handleTimeOnRatAlarm, intent=" + intent);
        // Clearing the field before calling logRATChangedEvent lets that method arm a new alarm
        // without cancelling, which keeps the periodic report going.
        if (mTsrAlarmIntent == null) {
            log("mTsrAlarmIntent is NULL!! return");
            return;
        }
        log("handleTimeOnRatAlarm, trigger TIME_ON_RAT checkin event");
        mTsrAlarmIntent = null;
        logRATChangedEvent();
    }

    private void cancelTimeOnRatAlarm() {
        log("cancelTimeOnRatAlarm");
        // Cancels through the same PendingIntent, so the matching broadcast never arrives.
        if (mTsrAlarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mTsrAlarmIntent);
            mTsrAlarmIntent = null;
        }
    }

    private String interpretCdmaNetworkCause(int causeType, int causeCode) {
        log("interpretCdmaNetworkCause, type=" + causeType
                + ", reason=" + causeCode);
        // Only the cause code becomes the cause string. The type appears only in the log line.
        return String.valueOf(causeCode);
    }

    private String  bytesToHexString(byte[]  bytes) {
        // Returns null for a null or empty array, so log lines show "null".
        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        final String hexArray = "0123456789abcdef";

        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j];
            // Each byte becomes two lowercase hex digits, high nibble first. Example: byte -1
            // gives v=-1, so (v>>4)&0x0f and v&0x0f are both 15, giving "ff".
            sb.append(hexArray.charAt((v >> 4) & 0x0f));
            sb.append(hexArray.charAt(v & 0x0f));
        }

        return sb.toString();
    }

    private void handleModemPanic(Intent intent) {

        final String TagContent = "Subtype: ";
        // The search starts 1 ms before the broadcast time, because getNextEntry returns only
        // entries newer than the given time. A time below 1 starts from 0.
        final long MARGINTIME = 1;

        // get tagname and time from the intent
        String tagname = intent.getStringExtra(DropBoxManager.EXTRA_TAG);
        long time = intent.getLongExtra(DropBoxManager.EXTRA_TIME, 0);

        log("receive intent, tagname is " + tagname +
            " time is " + time + " isMobileDataConnected : " + isMobileDataConnected());

        // judge if intent is exactly for MODEM_SILENT_PANIC
        if ("MODEM_SILENT_PANIC".equals(tagname)) {
            // A panic counts only while mobile data is the active connected network. Otherwise the
            // entry is ignored and the panic flag is left unchanged.
            if (isMobileDataConnected()) {
                mIsModemInPanic = true;
            } else {
                return;
            }
        } else {
            return;
        }

        DropBoxManager dropbox = (DropBoxManager)getSystemService(Context.DROPBOX_SERVICE);
        DropBoxManager.Entry dbe = dropbox.getNextEntry(tagname,
                                                        (time >= MARGINTIME) ? (time - MARGINTIME) : 0);

        if (dbe == null) {
            log("can not get dropbox entry!return");
        } else {
            //find the content of the entry
            final int MAX_DROPBOX_EXTRA_TEXT_SIZE = 1024;
            // At most 1024 characters of the entry text are read, so a subtype after that point is
            // not found.
            String content = dbe.getText(MAX_DROPBOX_EXTRA_TEXT_SIZE);

            if (TextUtils.isEmpty(content)) {
                log("get content is null, return");
            } else {
                //get the sub_type of MODEM_SILENT_PANIC
                int TagContentIndex = content.indexOf(TagContent);
                // The tag must appear after index 0, so an entry that starts with it is rejected.
                if (TagContentIndex >0) {
                    String contentStringStart = content.substring(TagContentIndex);
                    int newlineAfterTagindex = contentStringStart.indexOf(System.getProperty("line.separator"));
                    // The newline must come after the tag text, so the subtype has at least one
                    // character. Example: "Subtype: abc" followed by a newline gives "abc". Text
                    // with no line separator is rejected.
                    if (newlineAfterTagindex > TagContent.length()) {
                        mSubTypeContent = contentStringStart.substring(TagContent.length(), newlineAfterTagindex);
                        log("TypeContent is ModemPanic, SubTypeContent is " + mSubTypeContent);
                        startDataStall("ModemPanic", mSubTypeContent);
                    } else {
                        log("TYPE content is null, return");
                    }
                } else {
                    log("can not get TYPE, return");
                }
            }
        }
    }

    private void handleDisplayOn(boolean displayOn) {
        log("handleDisplayOn, display on = "+ displayOn);
        // Only the flag changes here. Stalls read it when they start and when they end.
        mDisplayOn = displayOn;
    }

    // maps the modem's technology code to a TelephonyManager network type
    private int transOemNwToFwNw(int oemnw) {
        int telenw = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        log("transOemNwToTeleNw, oemnw is " + oemnw);
        // Maps the modem's technology codes to framework types, for example 14 to LTE. Codes 1 and
        // 16 both map to GPRS. Unlisted codes, including the -1 left when the technology tag is
        // absent, give UNKNOWN.
        switch(oemnw) {
            case 1:
            case 16:
                telenw = TelephonyManager.NETWORK_TYPE_GPRS;
                break;
            case 2:
                telenw = TelephonyManager.NETWORK_TYPE_EDGE;
                break;
            case 3:
                telenw = TelephonyManager.NETWORK_TYPE_UMTS;
                break;
            case 4:
            case 5:
                telenw = TelephonyManager.NETWORK_TYPE_CDMA;
                break;
            case 6:
                telenw = TelephonyManager.NETWORK_TYPE_1xRTT;
                break;
            case 7:
                telenw = TelephonyManager.NETWORK_TYPE_EVDO_0;
                break;
            case 8:
                telenw = TelephonyManager.NETWORK_TYPE_EVDO_A;
                break;
            case 9:
                telenw = TelephonyManager.NETWORK_TYPE_HSDPA;
                break;
            case 10:
                telenw = TelephonyManager.NETWORK_TYPE_HSUPA;
                break;
            case 11:
                telenw = TelephonyManager.NETWORK_TYPE_HSPA;
                break;
            case 12:
                telenw = TelephonyManager.NETWORK_TYPE_EVDO_B;
                break;
            case 13:
                telenw = TelephonyManager.NETWORK_TYPE_EHRPD;
                break;
            case 14:
                telenw = TelephonyManager.NETWORK_TYPE_LTE;
                break;
            case 15:
                telenw = TelephonyManager.NETWORK_TYPE_HSPAP;
                break;
        }
        return telenw;
    }

    private void handleSimStateChange(Intent intent) {
        // Only an "ss" extra exactly equal to "ABSENT" marks the SIM as removed. Any other value,
        // or a missing extra, clears the mark.
        String status = intent.getStringExtra("ss");

        log("receive intent android.intent.action.SIM_STATE_CHANGED: " + status );
        if ("ABSENT".equals(status)) {
            mSimRemoved = true;
        } else {
            mSimRemoved = false;
        }
    }

    private boolean isHardHandoff() {
        // A hard handoff is a move between the low group (unknown or 2G) and the high group (3G or
        // 4G), in either direction. Example: old 4G and now unknown gives true, while old 3G and
        // now 4G gives false.
        switch (MPhoneStateListener.getNetworkClass(mNetworkType)) {
            case MPhoneStateListener.NETWORK_CLASS_UNKNOWN:
            case MPhoneStateListener.NETWORK_CLASS_2_G:
                if ((MPhoneStateListener.getNetworkClass(mOldNetworkType) == MPhoneStateListener.NETWORK_CLASS_4_G) ||
                        (MPhoneStateListener.getNetworkClass(mOldNetworkType) == MPhoneStateListener.NETWORK_CLASS_3_G)) {
                    log("hard handoff");
                    return true;
                }
                break;
            case MPhoneStateListener.NETWORK_CLASS_3_G:
            case MPhoneStateListener.NETWORK_CLASS_4_G:
                if ((MPhoneStateListener.getNetworkClass(mOldNetworkType) == MPhoneStateListener.NETWORK_CLASS_2_G) ||
                        (MPhoneStateListener.getNetworkClass(mOldNetworkType) == MPhoneStateListener.NETWORK_CLASS_UNKNOWN)) {
                    log("hard handoff");
                    return true;
                }
                break;
        }
        return false;
    }
}
