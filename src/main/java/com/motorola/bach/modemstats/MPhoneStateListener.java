/*
 * Gathers radio, data, call and IMS statistics for one telephony listener and turns them into
 * check-in events, location events and dropbox feeds through the shared utils object. Telephony
 * callbacks update cached service state, RAT, signal and activity timers, and copy several of them
 * onto the owning service. Call events arrive as Intents and are tracked per call index in
 * CallStatsInfo records, which are created on first lookup and removed when the call ends. Three
 * alarms drive delayed work: a time-on-RAT report, an IMS registration check and a per-call CS
 * fallback flush, each handled by a matching handle method. The object must be built (which runs
 * init) before register() subscribes it.
 */
package com.motorola.bach.modemstats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.Connection;
import com.motorola.android.provider.CheckinEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Callbacks run on whatever thread the telephony framework uses for this listener; only the
 * call-record lookups are synchronized, so the other fields have no locking of their own.
 */
public class MPhoneStateListener extends PhoneStateListener {
    /**
     * All verbose and debug logging below is gated on this flag, so user builds emit none of these
     * traces.
     */
    protected static final boolean DEBUG = Build.IS_DEBUGGABLE;

    protected static final String TAG = "ModemStats_PhoneStateListener";

    /**
     * Read by isLte and isEvdo, which search this property's text for a RAT name rather than
     * asking TelephonyManager.
     */
    private static String PROPERTY_DATA_NETWORK_TYPE = "gsm.network.type";

    // system property defines timer in minutes for IMS registration
    public static String PROPERTY_IMS_REGISTER_TIMER = "persist.ims.register.timer";

    /**
     * These two are static, so every instance shares them and constructing another listener
     * replaces them for all existing instances.
     */
    protected static ModemStatsService mService = null;
    protected static ModemStatsUtils mModemStatsUtils = null;

    /**
     * Non-null only while an IMS registration check alarm is pending; handleTimeOnImsRegisterCheck
     * ignores the alarm when this has already been cleared.
     */
    protected PendingIntent mImsRegisterCheckIntent = null;
    /**
     * Seeded from TelephonyManager in init and afterwards changed only by
     * handleImsRegistrationStateNotification.
     */
    public boolean mImsRegistered = false;

    private AudioManager mAM;
    private ConnectivityManager mCM = null;
    private TelephonyManager mTM = null;

    /**
     * Per-call records keyed by call index; entries may be null and are skipped by the lookups.
     */
    private List<CallStatsInfo> mCallStatsInfoList;

    /**
     * Non-null while the 12-hour time-on-RAT alarm is pending; logRATChangedEvent re-arms it on
     * every RAT change.
     */
    protected PendingIntent mTsrAlarmIntent = null;
    protected boolean mDataActivity = false;
    protected boolean mVoiceCallActive = false;
    /**
     * Accumulated whole seconds of idle and active data (and voice) since the last time-on-RAT
     * event, which resets all four to zero.
     */
    protected long mIdle_duration = 0;
    protected long mActive_duration = 0;
    protected long mIdle_Voice_Duration = 0;
    protected long mActive_Voice_Duration = 0;
    /**
     * Session start times in elapsedRealtime milliseconds; zero means no session is currently
     * timed, which the data-activity and RAT code test before computing a duration.
     */
    protected long mData_Idle_Session_Start = 0;
    protected long mData_Active_Session_Start = 0;
    protected long mVoice_Idle_Session_Start = 0;
    protected long mVoice_Active_Session_Start = 0;

    /**
     * Meaning depends on the RAT at the last signal update: for LTE mEcio holds RSRQ, for GSM the
     * bit error rate, for CDMA and EVDO the Ec/Io value.
     */
    protected int mRssi = 0;
    protected int mEcio = 0;
    protected int mServiceState = ServiceState.STATE_OUT_OF_SERVICE;
    protected int mDataServiceState = ServiceState.STATE_OUT_OF_SERVICE;
    protected int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    /**
     * The RAT before the last change; getCallRATString falls back to it when the current voice
     * network type is unknown.
     */
    protected int mOldNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    /**
     * Last reported data direction; -1 is written after a handover or when service is lost, so
     * neither the active-to-idle nor the idle-to-active branch matches until a fresh direction
     * arrives.
     */
    protected int mDataDirection = TelephonyManager.DATA_ACTIVITY_NONE;
    /**
     * Start of the current RAT period in elapsedRealtime milliseconds, used for the time-on-RAT
     * duration.
     */
    protected long mStartTimeRatChange = 0;
    /**
     * Non-null exactly while a voice out-of-service period is open, which stops a second start
     * from overwriting the first timestamp.
     */
    protected OOSStartData mVoiceOOSStartData = null;

    /**
     * Read once per instance at construction; every update forwarded to the utils object for cell,
     * strength and service state is skipped when it is false.
     */
    protected boolean mAdamEnabled = SystemProperties.getBoolean("persist.radio.adam", false);

    /**
     * Last IMS registration status reported (1 registered, 0 not); the -1 start value lets the
     * first report through whichever state it has.
     */
    private int mImsRegistrationStatusReported = -1;

    /** The SIM slot this listener watches. */
    protected int mSubscription = 0;

    /**
     * Uses the default subscription of 0; init must run after the service and utils are set
     * because it queries system services through mService.
     */
    public MPhoneStateListener(ModemStatsService service) {
        mService = service;
        mModemStatsUtils = ModemStatsUtils.getInstance(mService);
        init();
    }

    /**
     * Same as the other constructor but records which SIM slot this listener is for before init
     * runs.
     */
    public MPhoneStateListener(ModemStatsService service, int subscription) {
        mSubscription = subscription;
        mService = service;
        mModemStatsUtils = ModemStatsUtils.getInstance(mService);
        init();
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Compares each new value against the cached old one, so the order here matters: every
        // check runs before the cached fields are overwritten near the end.
        int state = serviceState.getState();
        int datastate = serviceState.getDataRegState();
        // The RAT comes from TelephonyManager rather than the ServiceState argument, so it
        // reflects the current network type at callback time.
        int netType = mTM.getNetworkType();
        if (DEBUG) {
            Log.v(TAG, "onServiceStateChanged");
            Log.v(TAG, "old state=" + mServiceState + ", new state=" + state);
            Log.v(TAG, "old data state=" + mDataServiceState + ", new data state=" + datastate);
            Log.v(TAG, "old network type=" + mNetworkType + ", new network type=" + netType);
        }

        // Forwards the raw state only when the property-driven feature flag is on and the utils
        // instance exists.
        if (mAdamEnabled && mModemStatsUtils != null) {
            mModemStatsUtils.updateServiceState(serviceState, netType);
        }

        // Runs before mNetworkType is updated so checkImsRegistrationState can still tell a RAT
        // change from an IMS-only change in its logging.
        if (netType != mNetworkType || datastate != mDataServiceState) {
            // the network type changed or data service state changed,
            //so need to check the state of IMS registration
            checkImsRegistrationState(netType, datastate);
        }

        if (netType != mNetworkType) {
            // Time on RAT is logged only when the network class changes, for example HSPA to LTE
            // (3G to 4G); HSPA to UMTS stays inside 3G and logs nothing here.
            if (hasRATChanged(netType))
                logRATChangedEvent();
            // A handover event needs both the old and new RAT known; it runs after
            // logRATChangedEvent, which clears the session starts, so logHOEvent can restart them
            // at the handover time.
            if (mNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                netType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                logHOEvent(netType);
            }
            mOldNetworkType = mNetworkType;
            mNetworkType = netType;
        }

        // Leaving IN_SERVICE for any other state opens an out-of-service period; entering
        // IN_SERVICE from any other state closes it and logs the event.
        if ((mServiceState == ServiceState.STATE_IN_SERVICE) && (state != ServiceState.STATE_IN_SERVICE)) {
            // Service In Service to OUT_OF_SERVICE / Emergency / power off
            startVoiceOutOfService();
        } else if (mServiceState != ServiceState.STATE_IN_SERVICE && state == ServiceState.STATE_IN_SERVICE) {
            // OUT Of Service to IN_Service
            stopVoiceOutOfServiceAndLogEvent();
        }

        // Data service transitions are tracked separately from voice and only broadcast the
        // data-unavailable flag; they do not time anything.
        if (mDataServiceState == ServiceState.STATE_IN_SERVICE && datastate != ServiceState.STATE_IN_SERVICE) {
            // Data service changed from IN_SERVICE to OUT_OF_SERVICE / POWER_OFF / EMERGENCY only
            startDataOutOfService();
            mDataActivity = false;
        } else if (mDataServiceState != ServiceState.STATE_IN_SERVICE && datastate == ServiceState.STATE_IN_SERVICE) {
            // data service state changed from OUT_OF_SERVICE / POWER_OFF / EMERGENCY only to IN_SERVICE
            stopDataOutOfService();
        }

        // Copies the cached state onto the service so other components read the same values after
        // every callback.
        mServiceState = state;
        mDataServiceState = datastate;
        mService.mNetworkType = mNetworkType;
        mService.mOldNetworkType = mOldNetworkType;
        mService.mServiceState = mServiceState;
        mService.mDataServiceState = mDataServiceState;

        // Remember that data has been in service on LTE
        if (!mService.mLteCamped && (mDataServiceState == ServiceState.STATE_IN_SERVICE
                && TelephonyManager.NETWORK_TYPE_LTE == mNetworkType)) {
            mService.mLteCamped = true;
        }

        // The data-stall tracker is optional on the service, hence the null check before each
        // forward.
        if(mService.mDataStallInstance != null) {
            mService.mDataStallInstance.onServiceStateChanged(datastate, netType);
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // Picks the dBm and quality pair that matches the current RAT: GSM-family signals use LTE
        // or GSM values, everything else uses EVDO or CDMA values.
        if (signalStrength.isGsm()) {
            if (isLte()) {
                mRssi = signalStrength.getLteDbm();
                mEcio = signalStrength.getLteRsrq();
                if (DEBUG) {
                    Log.v(TAG,
                            "LTE mRssi=" + mRssi + ", mEcio=" + mEcio);
                }
            } else {
                mRssi = signalStrength.getGsmDbm();
                mEcio = signalStrength.getGsmBitErrorRate();
                if (DEBUG) {
                    Log.v(TAG,
                            "GSM mRssi=" + mRssi + ", mEcio=" + mEcio);
                }
            }
        } else {
            // CDMA and EVDO
            if (isEvdo()) {
                mRssi = signalStrength.getEvdoDbm();
                mEcio = signalStrength.getEvdoEcio();
                if (DEBUG) {
                    Log.v(TAG,
                            "EVDO mRssi=" + mRssi + ", mEcio=" + mEcio);
                }
            } else {
                mRssi = signalStrength.getCdmaDbm();
                mEcio = signalStrength.getCdmaEcio();
                if (DEBUG) {
                    Log.v(TAG,
                            "CDMA mRssi=" + mRssi + ", mEcio=" + mEcio);
                }
            }
        }

        // Published to the service before the optional ADAM and data-stall consumers, so they all
        // see the same sample.
        mService.mRssi = mRssi;
        mService.mEcio = mEcio;

        if (mAdamEnabled && mModemStatsUtils != null) {
            mModemStatsUtils.updateMobileStrength(mRssi, mEcio);
        }

        if(mService.mDataStallInstance != null) {
            mService.mDataStallInstance.onSignalStrengthChanged(mRssi);
        }
    }

    @Override
    public void onDataActivity(int direction) {
        if (DEBUG) {
            Log.v(TAG, "onDataActivity, direction is: " + direction);
        }

        // Durations are only timed while mobile data is connected, but the direction is still
        // stored at the end so the next transition compares against it.
        if (mTM.getDataState() == TelephonyManager.DATA_CONNECTED) {
            switch (direction) {
                // start of idle data session
                case TelephonyManager.DATA_ACTIVITY_NONE:
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    // Data Link state changed to Dormant
                    if (mData_Idle_Session_Start == 0) {
                        mData_Idle_Session_Start = SystemClock.elapsedRealtime();
                    }
                    // end of active data session
                    // Data Link state changed from active to dormant or none
                    if ((mDataDirection == TelephonyManager.DATA_ACTIVITY_INOUT)
                            || (mDataDirection == TelephonyManager.DATA_ACTIVITY_OUT)
                            || (mDataDirection == TelephonyManager.DATA_ACTIVITY_IN)) {

                        // If no active start was recorded, it is set to now, so the duration added
                        // below is zero rather than measured from time zero.
                        if (mData_Active_Session_Start == 0) {
                            // if mData_Active_Session_Start is not setup, there was no first data activity after RAT change
                            // or after device sleep/wake, so set Active Timer Start time to current time.
                            if (DEBUG) {
                                Log.v(TAG,
                                        "First Data Activity after No Service or Rat change, start Idle Timer");
                            }
                            mData_Active_Session_Start = SystemClock.elapsedRealtime();
                        }

                        long newActiveTime = SystemClock.elapsedRealtime();
                        // Integer division truncates to whole seconds, for example 2500 ms of
                        // activity adds 2 to mActive_duration and the 500 ms remainder is lost.
                        long duration = (newActiveTime - mData_Active_Session_Start) / 1000;
                        mActive_duration+=duration;

                        if (DEBUG) {
                            Log.v(TAG,
                            "set Active duration with Data Link state Change, duration=" + duration
                            + " Curr_Act_dur=" + mActive_duration + ", old_dir=" + mDataDirection);
                        }
                        // Clearing the start marks the active session as closed so the next IN/OUT
                        // report begins a fresh one.
                        mData_Active_Session_Start = 0;
                   }
                    break;
                // end of idle data session
                case TelephonyManager.DATA_ACTIVITY_IN:
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    // Data Link activity changed to IN/OUT/INOUT
                    if (mData_Active_Session_Start == 0) {
                        mData_Active_Session_Start = SystemClock.elapsedRealtime();
                    }
                    // check if this is a Activescenario
                    if ((mDataDirection == TelephonyManager.DATA_ACTIVITY_NONE)
                            || (mDataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT)) {
                        // If mData_Idle_Session_Start is not setup, either No Service or Rat changed
                        if (mData_Idle_Session_Start == 0) {
                            if (DEBUG) {
                                Log.v(TAG,
                                        "First Data Activity after No Service or Rat change");
                            }
                            mData_Idle_Session_Start = SystemClock.elapsedRealtime();
                        }
                        // Dormant to Active
                        long newIdleTime = SystemClock.elapsedRealtime();
                        long duration = (newIdleTime - mData_Idle_Session_Start) / 1000;
                        mIdle_duration += duration;

                        if (DEBUG) {
                            Log.v(TAG,
                            "set Idle duration with Data Link state Change, duration=" + duration
                            + " Curr_idle_dur=" + mIdle_duration + ", old_dir=" + mDataDirection);
                        }

                        // Marks the idle session closed; the next NONE or DORMANT report starts a
                        // new one.
                        mData_Idle_Session_Start = 0;
                    }
                    break;
            }

        }
        // Stored even when data is not connected, so the next callback compares against the most
        // recent direction.
        mDataDirection = direction;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (DEBUG) {
            Log.v(TAG, "onCallStateChanged");
            Log.v(TAG, "state is " + state + " incomingnumber is " + incomingNumber);
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle scenario
                if (mVoiceCallActive) {
                    long CallStopTime = SystemClock.elapsedRealtime();
                    long duration = (CallStopTime - mVoice_Active_Session_Start) / 1000;
                    mActive_Voice_Duration += duration;
                    // The idle voice period restarts at call end and is measured when the next
                    // call goes off hook or rings.
                    mVoice_Idle_Session_Start = SystemClock.elapsedRealtime();
                    setVoiceCallActive(false);
                    if (DEBUG) {
                        Log.v(TAG, "Active_Voice_Duration=" + mActive_Voice_Duration);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                // on non-SVLTE USC networks a call causes the link-lost data stall, so stop it
                if (isUSC() && !isSVLTE() && mService.mDataStallInstance != null &&
                    "LinkLost".equals(mService.mDataStallInstance.getType())) {

                    if (DEBUG)
                        Log.v(TAG, "for non-svlte USC Nw, stop MT caused data stall");
                    mService.stopDataStall();
                }

                // RINGING and OFFHOOK both count as active, so RINGING followed by OFFHOOK starts
                // only one voice session.
                if (!mVoiceCallActive) {
                    long callStartTime = SystemClock.elapsedRealtime();
                    long duration = (callStartTime - mVoice_Idle_Session_Start) / 1000;
                    mIdle_Voice_Duration+=duration;
                    mVoice_Active_Session_Start = SystemClock.elapsedRealtime();
                    setVoiceCallActive(true);
                    if (DEBUG){
                        Log.v(TAG, "Idle_Voice_Duration=" + mIdle_Voice_Duration);
                    }
                }
                break;
        }
    }

    /**
     * Overridable hook so subclasses can react when the voice-active flag changes.
     */
    protected void setVoiceCallActive(boolean active) {
        mVoiceCallActive = active;
    }

    @Override
    public void onCellLocationChanged(CellLocation cellLocation) {
        if (DEBUG) {
            Log.d(TAG, "onCellLocationChanged, location:" + cellLocation);
        }

        if (mAdamEnabled && mModemStatsUtils != null)
            mModemStatsUtils.updateCellLocation(cellLocation);
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        // Returns quietly when the ADAM flag is off, utils is missing or the list is null.
        if (!mAdamEnabled || mModemStatsUtils == null || cellInfo == null) {
            return;
        }
        // Only the first registered cell is forwarded; an empty list or one with no registered
        // cell sends nothing.
        for (CellInfo info : cellInfo) {
            if (info.isRegistered()) {
                mModemStatsUtils.updateCellInfo(info);
                break;
            }
        }
    }

    protected void startDataOutOfService() {
        onDataServiceChanged(true);
    }

    protected void stopDataOutOfService() {
        onDataServiceChanged(false);
    }

    /**
     * Sets the flag in utils and then broadcasts it; setPackage limits delivery to receivers in
     * this service's own package.
     */
    private void onDataServiceChanged(boolean isOutOfService) {
        mModemStatsUtils.setDataUnavailableForOOS(isOutOfService);
        Intent intent = new Intent("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_OOS");
        intent.putExtra("com.motorola.internal.intent.extra.DATA_UNAVAILABLE", isOutOfService);
        intent.setPackage(mService.getPackageName());
        mService.sendBroadcast(intent);
    }

    protected void startVoiceOutOfService() {
        // In airplane mode no out-of-service period is opened, so the later return to service
        // finds no record and logs nothing.
        if (!isAirplaneModeOn()) {
            // A period already open keeps its first timestamps; a second drop out of service
            // before recovery does not restart it.
            if (mVoiceOOSStartData == null) {
                mVoiceOOSStartData = new OOSStartData();
                mVoiceOOSStartData.mTime = System.currentTimeMillis();
                mVoiceOOSStartData.mStart = SystemClock.elapsedRealtime();
                mVoiceOOSStartData.mCause = "unspecified";

                mModemStatsUtils.logLocationEvent("OUT_OF_SERV", mVoiceOOSStartData.mTime);

                mModemStatsUtils.addToDropbox(
                    "OUT_OF_SERV",
                    "ts: " + mVoiceOOSStartData.mTime +
                        ",Type: unspecified" +
                        ",SubType: " + mVoiceOOSStartData.mCause,
                    false
                );
            }
            // Losing voice service also clears the data-activity and voice-call flags, even if an
            // out-of-service period was already open.
            mDataActivity = false;
            setVoiceCallActive(false);
        }
    }

    public void stopVoiceOutOfServiceAndLogEvent() {
        // Only closes a period that startVoiceOutOfService opened; the record is cleared after
        // logging so the next outage starts fresh.
        if (mVoiceOOSStartData != null) {
            logOutOfServiceEvent();
            mVoiceOOSStartData = null;
        }
    }

    public void logOutOfServiceEvent() {
        if (DEBUG) {
            Log.v(TAG, "logOutOfServiceEvent, cause=" + mVoiceOOSStartData.mCause);
        }

        // Precondition: mVoiceOOSStartData is non-null. Duration is whole seconds from
        // elapsedRealtime, so a wall-clock change during the outage does not affect it.
        long oos_duration = (SystemClock.elapsedRealtime()-mVoiceOOSStartData.mStart)/1000;

        CheckinEvent event = null;
        try {
            event = new CheckinEvent("MOT_OUT_OF_SERVICE", "OUT_OF_SERV",
                    "2.2", mVoiceOOSStartData.mTime);
            event.setValue("duration", oos_duration);
            // An empty or null cause is reported as unspecified.
            event.setValue("cause",(TextUtils.isEmpty(mVoiceOOSStartData.mCause) ? "unspecified" : mVoiceOOSStartData.mCause));
        } catch (Exception e) {
            e.printStackTrace();
        }

        mModemStatsUtils.logEvent(event);
    }

    public void logHOEvent(int newNetType) {
        if (DEBUG) {
            Log.v(TAG,
                "logHOEvent, old network type=" + mNetworkType + ", new network type=" + newNetType);
        }

        // Both session timers restart at the handover, so durations after it are measured on the
        // new RAT.
        mData_Active_Session_Start = SystemClock.elapsedRealtime();
        mData_Idle_Session_Start = SystemClock.elapsedRealtime();

        // 0: idle handover, 1: active handover
        int hoType;
        // The handover is classed by the direction in effect just before it: NONE, DORMANT or an
        // unknown value such as -1 gives 0, and any IN or OUT value gives 1.
        switch (mDataDirection) {
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
            case TelephonyManager.DATA_ACTIVITY_NONE:
                hoType = 0;
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
            case TelephonyManager.DATA_ACTIVITY_OUT:
            case TelephonyManager.DATA_ACTIVITY_IN:
                hoType = 1;
                break;
            default:
                hoType = 0;
                break;
        }

        CheckinEvent event = null;
        long curTime = System.currentTimeMillis();
        try {
            event = new CheckinEvent("CALL_PERF_HO_SUCCESS", "HO_STATS",
                    "2.2", curTime);
            event.setValue("old_net_type", ratToString(mNetworkType));
            event.setValue("new_net_type", ratToString(newNetType));
            event.setValue("rssi", mRssi);
            event.setValue("ecio", mEcio);
            event.setValue("roam_stat", mTM.isNetworkRoaming() ? "yes" : "no");
            event.setValue("ho_type", hoType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mModemStatsUtils.logEvent(event);
        mModemStatsUtils.logLocationEvent("CALL_PERF_HO_SUCCESS", curTime);
        // Resets the direction so the first activity report on the new RAT is not treated as the
        // end of an old session.
        mDataDirection = -1;
    }

    public void logRATChangedEvent() {
        if (DEBUG) {
            Log.v(TAG, "logRATChangedEvent");
        }

        // Any pending alarm is cancelled first, so after this block a fresh 12-hour alarm is
        // always armed.
        if (mTsrAlarmIntent != null) {
            cancelTimeOnRatAlarm();
        }

        if (mTsrAlarmIntent == null) {
            if (DEBUG)
                Log.v(TAG, "time on rat timer start");
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);

            Intent myIntent = new Intent("com.motorola.bach.modemstats.time-on-rat");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this action;
            // the wakeup alarm fires 12 hours of elapsed time later and calls
            // handleTimeOnRatAlarm.
            mTsrAlarmIntent = PendingIntent.getBroadcast(mService, 0, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR * 12, mTsrAlarmIntent);
        }

        // Coming from an unknown RAT there is no period to report, so only the start time is
        // recorded.
        if (mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {

            mStartTimeRatChange = SystemClock.elapsedRealtime();

        } else {
            // mNetworkType still holds the RAT being left here, because onServiceStateChanged
            // updates it after this call; the reported duration is time spent on that old RAT.
            if (mStartTimeRatChange == 0) mStartTimeRatChange = SystemClock.elapsedRealtime();

            long newRatChangeTime = SystemClock.elapsedRealtime();

            long duration = (newRatChangeTime - mStartTimeRatChange) / 1000;
            // The current RAT is read now only to detect a drop to no service further down.
            int networkType = mTM.getNetworkType();

            mStartTimeRatChange = newRatChangeTime;
            // Update idle/active data durations only for mobile.
            if (!isWifiConnected()) {
                // if mData_Idle_Session_Start is not setup, there was no data activity after RAT change
                // or after device sleep/wake, so set Idle Timer Start time to current time.
                if (mData_Idle_Session_Start == 0) {
                    if (DEBUG)
                        Log.v(TAG, "No Idle Data data link state after Handoff");
                    mData_Idle_Session_Start = SystemClock.elapsedRealtime();
                }
                // if mData_Active_Session_Start is not setup, there was no data activity after RAT change
                // or after device sleep/wake, so set Active Timer Start time to current time.
                if (mData_Active_Session_Start == 0) {
                    if (DEBUG)
                        Log.v(TAG, "No Active Data Direction after Handoff");
                    mData_Active_Session_Start = SystemClock.elapsedRealtime();
                }

                long data_duration;
                // Example: direction DORMANT and an idle start 90 s ago adds 90 to mIdle_duration;
                // the active start set to now just above contributes nothing.
                if ((mDataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT)
                        || (mDataDirection == TelephonyManager.DATA_ACTIVITY_NONE)) {
                    data_duration = (SystemClock.elapsedRealtime() - mData_Idle_Session_Start) / 1000;
                    mIdle_duration += data_duration;

                    if (DEBUG)
                        Log.v(TAG, "set Idle duration, duration=" + data_duration
                                + " Curr_Idle_dur=" + mIdle_duration);
                } else if (mDataDirection == TelephonyManager.DATA_ACTIVITY_INOUT
                        || mDataDirection == TelephonyManager.DATA_ACTIVITY_IN
                        || mDataDirection == TelephonyManager.DATA_ACTIVITY_OUT) {

                    data_duration = (SystemClock.elapsedRealtime() - mData_Active_Session_Start) / 1000;
                    mActive_duration += data_duration;

                    if (DEBUG)
                        Log.v(TAG, "Set Active duration, duration=" + data_duration
                                + " Curr_Act_dur=" + mActive_duration);
                } else {
                    // Any other direction, including -1 after a handover, counts the time as idle
                    // and discards any active total gathered so far.
                    data_duration = (SystemClock.elapsedRealtime() - mData_Idle_Session_Start) / 1000;
                    mIdle_duration += data_duration;
                    mActive_duration = 0;

                    if (DEBUG)
                        Log.v(TAG, "Direction -1, set Idle duration, to duration="
                                + data_duration + " Curr_Idle_dur=" + mIdle_duration);
                }
            } else
            {
                // Data Connection on WIFI
                if (DEBUG)
                    Log.v(TAG,
                            "Device on WIFI set Idle duration to Duration= " + duration);
                // On Wi-Fi the mobile active total is dropped and idle is set to the whole RAT
                // duration, for example 600 s on the RAT gives idle 600 and active 0.
                mActive_duration = 0;
                mIdle_duration = duration;
            }

            CheckinEvent event = null;
            try {
                event = new CheckinEvent("MOT_TIME_ON_RAT",
                        "TIME_SPEND_ON_RAT", "2.2",
                        System.currentTimeMillis());
                event.setValue("duration", duration);
                event.setValue("net_type", ratToString(mNetworkType));
                event.setValue("active_duration", mActive_duration);
                event.setValue("idle_duration", mIdle_duration);
                event.setValue("rssi", mRssi);

            } catch (Exception e) {
                e.printStackTrace();
            }

            mModemStatsUtils.logEvent(event);
            // Counters restart at zero for the next RAT period once the event has been handed to
            // utils.
            mActive_duration = 0;
            mIdle_duration = 0;
            mIdle_Voice_Duration=0;
            mActive_Voice_Duration=0;

            // Dropping to no service resets the direction so stale activity is not carried across
            // the outage.
            if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                if (DEBUG)
                    Log.v(TAG, "service -> No Service, old_data_dir="
                            + mDataDirection);
                mDataDirection = -1;
            }
            // in the event we did not have a Data Activity after this rat change,
            // clear timers, so we start the respective timer to measure dormant or active durations
            // for the next data session.
            mData_Active_Session_Start = 0;
            mData_Idle_Session_Start = 0;
        }
    }

    /**
     * Call types 1 through 4 count as video; any other value, including the -1 default extra, does
     * not.
     */
    private boolean isVideoCall(int callType) {
        return callType == 1 ||
               callType == 2 ||
               callType == 3 ||
               callType == 4;
    }

    /**
     * Type 0 is voice-only IMS when the domain is 2 or 3; any other domain, such as -1, counts as
     * not IMS.
     */
    private boolean isImsVoiceCall(int callType, int callDomain) {
        return callType == 0 &&
               (callDomain == 2 ||
                callDomain == 3);
    }

    protected boolean isImsCall(int callType, int callDomain) {
        return isVideoCall(callType) || isImsVoiceCall(callType, callDomain);
    }

    protected String getCallRATString(int callType, int callDomain, boolean isCallOnWifi) {
        // IMS calls are reported as IWLAN when on Wi-Fi and LTE otherwise; all other calls use the
        // current voice network type.
        int netType = isImsCall(callType, callDomain)
                ? isCallOnWifi ?
                        TelephonyManager.NETWORK_TYPE_IWLAN : TelephonyManager.NETWORK_TYPE_LTE
                : mTM.getVoiceNetworkType();

        // Example: a CS call ending after the voice RAT became unknown reports the RAT held before
        // the last change instead of NA.
        if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            // Use the old network type instead
            netType = mOldNetworkType;
        }

        return ratToString(netType);
    }

    protected String getCallTypeString(int callType, boolean isIncoming, int index) {
        // Starts with MT or MO and appends -VT when the call type is video or the call record was
        // marked as an IMS VT call by a successful upgrade.
        String strType = (isIncoming ? "MT" : "MO");
        if (isVideoCall(callType)) {
            strType += "-VT";
        } else {
            // This lookup creates a record for the index when none exists.
            CallStatsInfo call = getCallStatsInfo(index);
            if (call != null && call.isImsVTCall()) {
                strType += "-VT";
            }
        }

        return strType;
    }

    public void logCallDropEvent(Intent intent) {
        // The call index defaults to -1, which isCallIndexValid rejects, so an Intent without it
        // logs only the debug line and returns.
        boolean isIncoming = intent.getBooleanExtra("incoming", false);
        int index = intent.getIntExtra("index", -1);
        long disconnectTime = intent.getLongExtra("disconnected_time", 0);
        long call_duration = intent.getLongExtra("duration", 0);
        String cause = intent.getStringExtra("disconnected_cause");
        String causeExtra = intent.getStringExtra("disconnected_cause_additional");
        int callType = intent.getIntExtra("type", -1);

        int callDomain = intent.getIntExtra("domain", -1);

        if (DEBUG) {
            boolean isFallbackCall = intent.getBooleanExtra("fallback", false);
            long createTime = intent.getLongExtra("create_time", 0);
            boolean isCallOnWiFi = intent.getBooleanExtra("wifi_ims_call", false);

            Log.v(TAG, "logCallDropEvent" +
                    ", isIncoming=" + isIncoming +
                    ", disconnectTime=" + disconnectTime +
                    ", duration=" + call_duration +
                    ", cause=" + cause +
                    ", ims_cause=" + causeExtra +
                    ", callType=" + callType +
                    ", callDomain=" + callDomain +
                    ", isFallbackCall=" + isFallbackCall +
                    ", isImsRegistered=" + mImsRegistered + 
                    ", isWifiImsCall=" + isCallOnWiFi +
                    ", createTime=" + createTime +
                    ", index=" + index);
        }

        // An invalid index returns before any event and before the call record is cleared.
        if (!isCallIndexValid(index)) {
            return;
        }

        // Three outcomes: a normal disconnect cause logs success, a failed outgoing call with zero
        // duration logs an origination failure, and everything else logs a drop.
        if (isNormalDisconnect(cause)) {
            if (DEBUG) {
                Log.v(TAG, "log normal call drop");
            }

            CheckinEvent event = null;
            try {
                event = new CheckinEvent("CALL_PERF_STATS_SUCCESS",
                        "CALL_PERF_STATS_SUCCESS",
                        "2.2", disconnectTime);
                fillUpCallDropEvent(event, intent);
                // The duration extra is in milliseconds and is reported in whole seconds, for
                // example 65400 becomes 65.
                event.setValue("duration", (call_duration / 1000));

                // record whether bluetooth is used for the call
                event.setValue("bt_stat", (isBluetoothScoOn() ? "on" : "off"));

                event.setValue("svc_stat", serviceStateToString(mServiceState));
                event.setValue("cause", (TextUtils.isEmpty(cause) ? "unspecified" : cause));
            } catch (Exception e) {
                e.printStackTrace();
            }

            mModemStatsUtils.logEvent(event);
            mModemStatsUtils.logLocationEvent(
                "CALL_PERF_STATS_SUCCESS", disconnectTime);
        } else {
            // Incoming calls with zero duration and an abnormal cause fall through to the drop
            // branch, not to origination failure.
            if (call_duration == 0 && !isIncoming) {
                if (DEBUG) {
                    Log.v(TAG, "MO call failure");
                }

                CheckinEvent event = null;
                try {
                    event = new CheckinEvent(
                            "CALL_PERF_STATS",
                            "CALL_ORIG_FAILURE",
                            "2.2", disconnectTime);
                    fillUpCallDropEvent(event, intent);
                    event.setValue("cause", callOrigCause(cause));
                    event.setValue("cause_info", (TextUtils.isEmpty(cause) ? "unspecified" : cause));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // check whether need to add feedFile
                int bug2GoParam = 0;
                // The property overrides the IMS test: 2 turns the dropbox feed off, 1 turns it on
                // for every call, and any other value enables it only for IMS calls.
                String bug2Go = SystemProperties.get("callOrigFailure.Bug2Go");
                if ("2".equals(bug2Go)) {
                    bug2GoParam = 0;
                } else if ("1".equals(bug2Go)) {
                    bug2GoParam = 1;
                } else if (isImsCall(callType, callDomain)) {
                    // only for IMS calls
                    bug2GoParam = 1;
                } else {
                    bug2GoParam = 0;
                }

                if (bug2GoParam != 0) {
                    // Empty causes are written as unspecified, and an empty IMS cause as -1.
                    String feed = "ts: " + disconnectTime
                        + ",Type: " + callOrigCause(cause)
                        + ",Subtype: " + ((TextUtils.isEmpty(cause) ? "unspecified" : cause))
                        + ",ims_cause: " + (TextUtils.isEmpty(causeExtra) ? "-1" : causeExtra);
                    mModemStatsUtils.addToDropbox("CALL_ORIG_FAILURE", feed, false);
                }

                mModemStatsUtils.logEvent(event);
                mModemStatsUtils.logLocationEvent(
                    "CALL_ORIG_FAILURE", disconnectTime);
            } else {
                if (DEBUG)
                    Log.v(TAG, "log abnormal call drop");

                CheckinEvent event = null;
                try {
                    event = new CheckinEvent("CALL_PERF_STATS",
                            "CALL_DROP",
                            "2.2", disconnectTime);
                    fillUpCallDropEvent(event, intent);
                    event.setValue("duration", (call_duration / 1000));
                    event.setValue("cause", callDropCause(cause));
                    event.setValue("cause_info", (TextUtils.isEmpty(cause) ? "unspecified" : cause));
                    event.setValue("bt_stat", (isBluetoothScoOn() ? "on" : "off"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unlike origination failures, every abnormal drop writes its dropbox feed, with
                // no property check.
                String feed = "ts: " + disconnectTime
                    + ",Type: " + callDropCause(cause)
                    + ",Subtype: " + ((TextUtils.isEmpty(cause) ? "unspecified" : cause))
                    + ", ims_cause: " + (TextUtils.isEmpty(causeExtra) ? "-1" : causeExtra);
                mModemStatsUtils.addToDropbox("CALL_DROP", feed, false);
                mModemStatsUtils.logEvent(event);
                mModemStatsUtils.logLocationEvent(
                    "CALL_DROP", disconnectTime);
            }
        }

        // clear call stats data for the call at the end of the call.
        clearCallStatsInfo(index);
    }

    /**
     * Shared by all three call-end events, so every one carries the same roaming, type, RAT,
     * signal and multi-RAB fields.
     */
    protected void fillUpCallDropEvent(CheckinEvent event, Intent intent) {
        boolean isIncoming = intent.getBooleanExtra("incoming", false);
        boolean isFallbackCall = intent.getBooleanExtra("fallback", false);
        int callType = intent.getIntExtra("type", -1);
        int callDomain = intent.getIntExtra("domain", -1);
        boolean isWifiImsCall = intent.getBooleanExtra("wifi_ims_call", false);
        int callIndex = intent.getIntExtra("index", -1);
        boolean isCallOnWiFi = false;

        // Only a call that connected (duration above zero) can have been handed over to Wi-Fi; its
        // saved per-call flag decides the wifi RAT, while a call that never connected reports not
        // on Wi-Fi.
        if (intent.getLongExtra("duration", 0) > 0) {
            // the call was connected at some moment, get on wifi status from saved status
            CallStatsInfo call = getCallStatsInfo(callIndex);
            isCallOnWiFi = call != null ? call.isCallOnWifi() : isWifiImsCall;
        }

        // Roaming Status
        event.setValue("roam_stat", mTM.isNetworkRoaming() ? "yes" : "no");
        // Call Type
        event.setValue("call_type", getCallTypeString(callType, isIncoming, callIndex));
        // CS Fall Back Call
        event.setValue("fb_call", isFallbackCall);
        //IMS Register
        event.setValue("ims_register", mImsRegistered);
        //Wifi Status
        event.setValue("wifi_status", isWifiConnected());
        // Network type of the call
        event.setValue("net_type", getCallRATString(callType, callDomain, isCallOnWiFi));
        // Unique Identifier
        event.setValue("unique_id", getCallingUuid(callIndex));
        // RSSI during Call Duration
        event.setValue("rssi", mRssi);
        // ECIO value during call Duration
        event.setValue("ecio", mEcio);
        // Multi RAB - Data is running in background while attempting a call
        event.setValue("multi_rab",
            mTM.getDataState() == TelephonyManager.DATA_CONNECTED ? "yes" : "no");
    }

    /**
     * Relies on declaration order in TypeChange: ordinals 0 through 4 (VOICE_VT_TX to VT_RX_VT)
     * are upgrades, so direction 2 counts as an upgrade while 5, or the -1 default, does not.
     */
    protected boolean isUpgrade(int direction) {
        return direction >= TypeChange.VOICE_VT_TX.ordinal() &&
               direction <= TypeChange.VT_RX_VT.ordinal();

    }

    public void logCallUpgradeDowngradeEvent(Intent intent) {
        long duration = intent.getLongExtra("duration", 0);
        long ts = System.currentTimeMillis();
        int cause = intent.getIntExtra("cause", -1);
        boolean isSuccess = intent.getBooleanExtra("result", false);
        int index = intent.getIntExtra("index", -1);
        int direction = intent.getIntExtra("type_change", -1);
        boolean isWifiImsCall = intent.getBooleanExtra("wifi_ims_call", false);

        if (DEBUG) {
            Log.v(TAG, "logCallUpgradeDowngradeEvent" +
                ", cause=" + cause +
                ", direction=" + direction +
                ", isImsRegistered=" + mImsRegistered +
                ", isWifiImsCall=" + isWifiImsCall +
                ", index=" + index);
        }

        // A zero or negative duration means the call never connected, so no event is logged.
        if (duration <= 0) {
            if (DEBUG)
                Log.d(TAG,
                    "logCallUpgradeDowngradeEvent: calling duration: " + duration + " is invalid, return");
            return;
        }

        if (!isCallIndexValid(index)) {
            return;
        }

        // Creates the record if the index is new; the null check that follows therefore always
        // passes with the shown lookup.
        CallStatsInfo call = getCallStatsInfo(index);
        if (call != null) {
            // Update IMS VT call flag for bug2go if the upgrade is succeeded
            if (isSuccess) {
                // A successful upgrade marks the call as VT permanently, which later makes its
                // call-end type carry the -VT suffix.
                call.setImsVTCall(true);
            }

            boolean isUpgrade = isUpgrade(direction);
            // Upgrades and non-Wi-Fi calls report LTE; only a downgrade on a Wi-Fi IMS call
            // reports IWLAN.
            int netType = isUpgrade || !isWifiImsCall
                    ? TelephonyManager.NETWORK_TYPE_LTE : TelephonyManager.NETWORK_TYPE_IWLAN;
            CheckinEvent event = null;
            try {
                event = new CheckinEvent(
                        "CALL_PERF_STATS",
                        "VT_UPGRADE_DOWNGRADE",
                        "2.2",
                        ts);

                event.setValue("rssi", mRssi);
                event.setValue("ecio", mEcio);
                event.setValue("is_success", isSuccess);
                event.setValue("is_upgrade", isUpgrade);
                event.setValue("cause", cause);
                event.setValue("net_type", ratToString(netType));
                event.setValue("unique_id", call.getCallingUuid());
                event.setValue("duration", duration / 1000);
                event.setValue("ims_register", mImsRegistered);
                event.setValue("wifi_status", isWifiConnected());
                event.setValue("roam_stat", mTM.isNetworkRoaming());
            } catch (Exception e) {
                e.printStackTrace();
            }

            mModemStatsUtils.logEvent(event);
            mModemStatsUtils.logLocationEvent("VOLTE_UPGADE_DOWNGRADE", ts);
        }
    }

    public void logCallHandoverEvent(Intent intent) {
        long duration = intent.getLongExtra("duration", 0);
        long ts = System.currentTimeMillis();
        int cause = intent.getIntExtra("cause", -1);
        int index = intent.getIntExtra("index", -1);
        // status 1 means the handover completed
        boolean isSuccess = intent.getIntExtra("status", 0) == 1;
        int srcTech = intent.getIntExtra("srcTech",
                TelephonyManager.NETWORK_TYPE_UNKNOWN);
        int targetTech = intent.getIntExtra("targetTech",
                TelephonyManager.NETWORK_TYPE_UNKNOWN);

        if (DEBUG) {
            Log.v(TAG, "logCallHandoverEvent" +
                ", cause=" + cause +
                ", srcTech=" + srcTech +
                ", targetTech=" + targetTech +
                ", bSuccess=" + isSuccess +
                ", index=" + index +
                ", duration=" + duration);
        }

        if (duration <= 0) {
            if (DEBUG)
                Log.d(TAG,
                        "logCallHandoverEvent: calling duration: " + duration + " is invalid, return");
            return;
        }

        if (!isCallIndexValid(index)) {
            return;
        }


        CallStatsInfo call = getCallStatsInfo(index);
        if (call != null) {
            // A successful move to IWLAN flags the call as on Wi-Fi for the rest of its life, and
            // fillUpCallDropEvent uses that flag for the call-end RAT.
            boolean bToWifi = TelephonyManager.NETWORK_TYPE_IWLAN == targetTech;
            if (isSuccess && bToWifi) {
                call.setCallOnWifi(true);
            }

            CheckinEvent event = null;
            try {
                event = new CheckinEvent(
                        "CALL_PERF_STATS",
                        "VT_HANDOVER",
                        "2.2",
                        ts);
                event.setValue("to_wifi", bToWifi);
                event.setValue("rssi", mRssi);
                event.setValue("ecio", mEcio);
                event.setValue("wifi_rssi", mModemStatsUtils.getCurrentWifiRssi());
                event.setValue("is_success", isSuccess);
                event.setValue("cause", cause);
                event.setValue("net_type", ratToString(srcTech));
                event.setValue("unique_id", call.getCallingUuid());
                event.setValue("duration", duration / 1000);
                event.setValue("ims_register", mImsRegistered);
                event.setValue("wifi_status", isWifiConnected());
                event.setValue("roam_stat", mTM.isNetworkRoaming());
            } catch (Exception e) {
                e.printStackTrace();
            }

            mModemStatsUtils.logEvent(event);
            mModemStatsUtils.logLocationEvent("VT_HANDOVER", ts);
        }
    }

    public void handleOemHookCsFallback(byte[] data) {
        // Bytes 4 to 7 hold the payload length in little-endian order; it must equal the bytes
        // after the 8-byte header or the message is dropped.
        int len = getReversedIntegerFromBytes(data, 4, 4);
        if (data.length - 8 != len) {
            if (DEBUG) {
                Log.v(TAG, "CS Fallback data length is not right. Data length: "
                        + len + ", (array length) - 8: " + (data.length - 8) + ", return.");
            }
            return;
        }

        long ts = System.currentTimeMillis();
        CheckinEvent event;
        try {
            event = new CheckinEvent("CALL_PERF_STATS",
                    "VOLTE_FALLBACK", "2.2",
                    ts);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        StringBuilder bug2Go = new StringBuilder(128);
        bug2Go.append("CsFallback:");

        StringBuilder logLine = new StringBuilder(256);
        logLine.append("OemHookCsFallback:");
        boolean isCritical = false;
        // The payload starts after the header as a sequence of type bytes, each followed by a
        // value whose size depends on the type.
        int index = 8;
        byte callingIndex = -1;
        // A type byte in the last position is never read, because it would have no value byte
        // after it.
        while (index < data.length - 1) {
            byte value = data[index++];

            switch (value) {
                case 0x01: // Preferred type
                    logLine.append(" pref_type=").append(data[index++]);
                    break;

                case 0x02: // Critical
                    // Only a value byte of exactly 0x01 counts as critical.
                    isCritical = data[index++] == 0x01;
                    event.setValue("is_critical", isCritical ? 1 : 0);

                    logLine.append(" is_critical=").append(isCritical);
                    break;

                case 0x09: // Calling index
                    // The index is a signed byte, so stored values above 127 become negative and
                    // fail isCallIndexValid later; looking up the UUID also creates the call
                    // record when it is new.
                    callingIndex = data[index++];
                    String uuid = getCallingUuid(callingIndex);
                    event.setValue("unique_id", uuid);

                    bug2Go.append(" unique_id=").append(uuid);
                    logLine.append(" unique_id=").append(uuid);
                    break;

                case 0x03: // cause
                    // A four-byte field with too few bytes left reads as 0, and the index still
                    // advances by 4, which ends the loop.
                    int cause1 = getReversedIntegerFromBytes(data, index, 4);
                    event.setValue("cause", cause1);

                    index += 4;
                    bug2Go.append(" cause=").append(cause1);
                    logLine.append(" cause=").append(cause1);
                    break;

                case 0x04: // internal cause
                    int cause2 = getReversedIntegerFromBytes(data, index, 4);
                    event.setValue("internal_cause", cause2);

                    index += 4;
                    bug2Go.append(" internal_cause=").append(cause2);
                    logLine.append(" internal_cause=").append(cause2);
                    break;

                case 0x05: // cause3
                    int cause3 = getReversedIntegerFromBytes(data, index, 4);

                    index += 4;
                    bug2Go.append(" cause3=").append(cause3);
                    logLine.append(" cause3=").append(cause3);
                    break;

                case 0x06: // reason1
                    int size_reason1 = getReversedIntegerFromBytes(data, index, 2);
                    index += 2;
                    // The string uses the platform default charset; a declared size running past
                    // the array makes this constructor throw, and the exception is not caught
                    // here.
                    String reason1 = new String(data, index, size_reason1);
                    index += size_reason1;

                    bug2Go.append(" reason1=").append(reason1);
                    logLine.append(" reason1=").append(reason1);
                    break;

                case 0x07: // reason2
                    int size_reason2 = getReversedIntegerFromBytes(data, index, 2);
                    index += 2;
                    String reason2 = new String(data, index, size_reason2);
                    index += size_reason2;

                    bug2Go.append(" reason2=").append(reason2);
                    logLine.append(" reason2=").append(reason2);
                    break;

                case 0x08: // reason3
                    int size_reason3 = getReversedIntegerFromBytes(data, index, 2);
                    index += 2;
                    String reason3 = new String(data, index, size_reason3);
                    index += size_reason3;

                    bug2Go.append(" reason3=").append(reason3);
                    logLine.append(" reason3=").append(reason3);
                    break;

                // Unknown types consume only their type byte, so an unknown type with a value
                // makes the next value byte be read as a type.
                default:
                    // Ignore unsupported types.
                    break;
            }
        }

        // Nothing is logged unless a valid calling index was parsed; the dropbox text is kept only
        // for critical fallbacks.
        if (isCallIndexValid(callingIndex)) {
            if (isCritical) {
                bug2Go.append(" ims_registered=").append(
                        mImsRegistered);
                bug2Go.append(" ecio=").append(mEcio);
                bug2Go.append(" rssi=").append(mRssi);

                logLine.append(" ims_registered=").append(
                        mImsRegistered);
                logLine.append(" ecio=").append(mEcio);
                logLine.append(" rssi=").append(mRssi);

                // start a 20-minutes timer just to log out the failure.
                CallStatsInfo call = getCallStatsInfo(callingIndex);
                // The fallback text is held on the call and flushed to dropbox either by the
                // 20-minute alarm or when the call record is cleared, whichever comes first.
                call.setCsFallbackFailureInfo(bug2Go.toString());
                call.startCsFallbackAlarm();
            }

            if (DEBUG)
                Log.v(TAG, logLine.toString());

            event.setValue("net_type", ratToString(mTM.getDataNetworkType()));
            event.setValue("roam_stat", mTM.isNetworkRoaming());
            event.setValue("ims_register", mImsRegistered);
            event.setValue("ecio", mEcio);
            event.setValue("rssi", mRssi);
            event.setValue("multi_rab", mTM.getDataState() == TelephonyManager.DATA_CONNECTED);
            mModemStatsUtils.logEvent(event);
            mModemStatsUtils.logLocationEvent("VOLTE_FALLBACK", ts);
        }
    }

    /**
     * Builds a little-endian unsigned value from up to four bytes, for example {0x10, 0x02} with
     * length 2 gives 0x0210 = 528; a range past the array or a length above 4 returns 0.
     */
    private int getReversedIntegerFromBytes(byte[] bytes, int offset, int length) {
        int result = 0;
        if (bytes.length >= (offset + length) && length <= 4) {
            int digits[] = new int[4];
            for (int i = length - 1; i >= 0; i--) {
                digits[i] = (bytes[offset + i] & 0xFF);
            }
            // Unused high digits stay 0, so shorter reads are zero-extended; a four-byte value
            // with its top bit set yields a negative int.
            result = digits[0] | (digits[1] << 8) | (digits[2] << 16) | (digits[3] << 24);
        }
        return result;
    }

    /**
     * Fired by the per-call CS fallback alarm with the call index as an extra.
     */
    public void handleCsFallbackAlarm(Intent intent) {
        int index = intent.getIntExtra("CsFallbackCallingIndexExtra", -1);
        if (!isCallIndexValid(index)) {
            return;
        }

        CallStatsInfo call = getCallStatsInfo(index);
        if (call != null) {
            // Clears the pending intent before flushing, so a later clear() on this call sees no
            // running alarm and does not flush again.
            call.setCsFallbackIntent(null);
            call.addFallback2Bug2Go();
        }
    }

    protected boolean isCallIndexValid(int index) {
        // Zero and negative indices are rejected, which includes the -1 default used by every
        // Intent extra read here.
        boolean isValid = index > 0;
        if (!isValid && DEBUG) {
            Log.d(TAG, "Call index: " + index + " is invalid.");
        }
        return isValid;
    }

    /**
     * Returns an empty string for an invalid index; otherwise the lookup creates the record if it
     * is missing, so a valid index always yields a UUID.
     */
    protected synchronized String getCallingUuid(int index) {
        String uuid = "";
        if (isCallIndexValid(index)) {
            CallStatsInfo call = getCallStatsInfo(index);
            if (call != null) {
                uuid = call.getCallingUuid();
            }
        }

        return uuid;
    }

    /**
     * Linear search by index; when no record matches, a new one is created and appended, so this
     * never returns null.
     */
    protected synchronized CallStatsInfo getCallStatsInfo(int index) {
        int count = mCallStatsInfoList.size();
        for (int i = 0; i < count; i++) {
            CallStatsInfo call = mCallStatsInfoList.get(i);
            if (call == null) {
                continue;
            }

            if (call.getIndex() == index) {
                return call;
            }
        }

        // The new record's UUID is the current wall-clock time in milliseconds as text.
        CallStatsInfo call = new CallStatsInfo(index);
        mCallStatsInfoList.add(call);
        return call;
    }

    /**
     * Removes the first record with this index after flushing any pending CS fallback text; an
     * unknown index leaves the list unchanged.
     */
    protected synchronized void clearCallStatsInfo(int index) {
        // Skip null entries in the list
        int i;
        int count = mCallStatsInfoList.size();

        for (i = 0; i < count; i++) {
            CallStatsInfo call = mCallStatsInfoList.get(i);
            if (call == null) {
                continue;
            }

            if (call.getIndex() == index) {
                break;
            }
        }


        // i equals count only when no match was found.
        if (i < count) {
            CallStatsInfo call = mCallStatsInfoList.get(i);
            call.clear();
            mCallStatsInfoList.remove(i);
        }
    }

    /**
     * Case-insensitive match against enum names; a null cause matches none and counts as abnormal.
     */
    static public boolean isNormalDisconnect(String cause) {
        return Connection.DisconnectCause.NORMAL.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.LOCAL.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.BUSY.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.INCOMING_MISSED.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.INCOMING_REJECTED.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.INVALID_NUMBER.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.POWER_OFF.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.FDN_BLOCKED.toString().equalsIgnoreCase(cause) ||
               Connection.DisconnectCause.OUT_OF_SERVICE.toString().equalsIgnoreCase(cause);
    }

    /**
     * Call Drop Cause
     *
     * @return One of: RLF, AbnormalNWRelease, OTHER.
     */
    static public String callDropCause(String cause) {
        // Causes outside the listed names, and null, map to OTHER.
        if (Connection.DisconnectCause.CONGESTION.toString().equalsIgnoreCase(cause) ||
            Connection.DisconnectCause.CDMA_DROP.toString().equalsIgnoreCase(cause)) {
            // RLF
            return "RLF";
        } else if (Connection.DisconnectCause.CDMA_REORDER.toString().equalsIgnoreCase(cause) ||
                   Connection.DisconnectCause.CDMA_INTERCEPT.toString().equalsIgnoreCase(cause)) {
            // NW
            return "AbnormalNWRelease";
        } else {
            return "OTHER";
        }
    }

    /**
     * Call Orig Cause
     *
     * @return One of: CALL_ORIG_RLF, UNAVAILABLE_RESOURCES, NWReject, FAILED_ACCESS,
     *         CALL_ORIG_OTHER.
     */
    static public String callOrigCause(String cause) {
        // Only outgoing failure causes are mapped here; a null or unlisted cause gives
        // CALL_ORIG_OTHER.
        if (Connection.DisconnectCause.LOST_SIGNAL.toString().equalsIgnoreCase(cause)) {
            // RLF
            return "CALL_ORIG_RLF";
        } else if (Connection.DisconnectCause.CONGESTION.toString().equalsIgnoreCase(cause) ||
            Connection.DisconnectCause.NETWORK_UNAVAILABLE.toString().equalsIgnoreCase(cause)) {
            // Resource Unavailable
            return "UNAVAILABLE_RESOURCES";
        } else if (Connection.DisconnectCause.CDMA_REORDER.toString().equalsIgnoreCase(cause) ||
                   Connection.DisconnectCause.CDMA_INTERCEPT.toString().equalsIgnoreCase(cause) ||
                   Connection.DisconnectCause.CDMA_SO_REJECT.toString().equalsIgnoreCase(cause) ||
                   Connection.DisconnectCause.CDMA_RETRY_ORDER.toString().equalsIgnoreCase(cause)) {
            // NW Reject
            return "NWReject";
        } else if (Connection.DisconnectCause.CDMA_ACCESS_FAILURE.toString().equalsIgnoreCase(cause) ||
                   Connection.DisconnectCause.CDMA_ACCESS_BLOCKED.toString().equalsIgnoreCase(cause) ||
                   Connection.DisconnectCause.CS_RESTRICTED.toString().equalsIgnoreCase(cause) ||
                   Connection.DisconnectCause.CDMA_NOT_EMERGENCY.toString().equalsIgnoreCase(cause)) {
            // Failed Access
            return "FAILED_ACCESS";
        } else {
            // OTHER
            return "CALL_ORIG_OTHER";
        }
    }

    protected boolean isBluetoothScoOn() {
        if (mAM != null) {
            return mAM.isBluetoothScoOn();
        }

        return false;
    }

    /**
     * Compares network classes rather than raw types, so a change within one generation is not
     * reported as a RAT change.
     */
    protected boolean hasRATChanged(int networkType) {
        boolean packetChanged = false;
        int oldNetworkClass = getNetworkClass(mNetworkType);
        int newNetworkClass = getNetworkClass(networkType);
        if (oldNetworkClass != newNetworkClass) {
            packetChanged = true;
        }
        return packetChanged;
    }

    /**
     * IWLAN is checked before the class lookup and reported as WIFI; any type outside the 2G, 3G
     * and 4G masks, such as unknown, becomes NA.
     */
    static public String ratToString(int rat) {
        String networkTech;
        if (TelephonyManager.NETWORK_TYPE_IWLAN == rat) {
            networkTech = "WIFI";
        } else {
            int networkClass = getNetworkClass(rat);
            switch (networkClass) {
                case NETWORK_CLASS_2_G:
                    networkTech = "2G";
                    break;

                case NETWORK_CLASS_3_G:
                    networkTech = "3G";
                    break;

                case NETWORK_CLASS_4_G:
                    networkTech = "4G";
                    break;

                default:
                    networkTech = "NA";
                    break;
            }
        }
        return networkTech;
    }

    /**
     * POWER_OFF and any value not listed map to OFF.
     */
    static public String serviceStateToString(int state) {
        String service = "OFF";
        switch (state) {
            case ServiceState.STATE_IN_SERVICE:
                service = "IN";
                break;

            case ServiceState.STATE_EMERGENCY_ONLY:
                service = "EMER";
                break;

            case ServiceState.STATE_OUT_OF_SERVICE:
                service = "OUT";
                break;

            default:
                service = "OFF";
                break;
        }

        return service;
    }

    /**
     * Acts only if the alarm is still recorded; clearing it first lets logRATChangedEvent arm a
     * fresh 12-hour alarm, so the report repeats every 12 hours on an unchanged RAT.
     */
    public void handleTimeOnRatAlarm(Intent intent) {
        if (mTsrAlarmIntent != null) {
            if (DEBUG)
                Log.v(TAG, "handleTimeOnRatAlarm, trigger TIME_ON_RAT checkin event");
            mTsrAlarmIntent = null;
            logRATChangedEvent();
        }
    }

    /**
     * Cancels through AlarmManager and forgets the intent; a no-op when no alarm is pending.
     */
    protected void cancelTimeOnRatAlarm() {
        if (mTsrAlarmIntent != null) {
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mTsrAlarmIntent);
            mTsrAlarmIntent = null;
        }
    }

    /**
     * Local class codes returned by getNetworkClass and used by hasRATChanged and ratToString.
     */
    static final int NETWORK_CLASS_UNKNOWN = 0;
    static final int NETWORK_CLASS_2_G = 1;
    static final int NETWORK_CLASS_3_G = 2;
    static final int NETWORK_CLASS_4_G = 3;

    /**
     * Tests the type's bit against each TelephonyManager class mask in 2G, 3G, 4G order.
     */
    static public int getNetworkClass(int networkType) {
        long bit = TelephonyManager.getBitMaskForNetworkType(networkType);
        if ((bit & TelephonyManager.NETWORK_CLASS_BITMASK_2G) != 0) {
            return NETWORK_CLASS_2_G;
        } else if ((bit & TelephonyManager.NETWORK_CLASS_BITMASK_3G) != 0) {
            return NETWORK_CLASS_3_G;
        } else if ((bit & TelephonyManager.NETWORK_CLASS_BITMASK_4G) != 0) {
            return NETWORK_CLASS_4_G;
        }
        return NETWORK_CLASS_UNKNOWN;
    }

    /**
     * Case-sensitive substring test on the property; the default text contains no RAT name, so a
     * missing property gives false.
     */
    static public boolean isLte() {
        String strNw = SystemProperties.get(PROPERTY_DATA_NETWORK_TYPE, "unknown");
        return (strNw.indexOf("LTE") != -1);
    }

    /**
     * True when the property names EvDo or eHRPD anywhere in its text.
     */
    static public boolean isEvdo() {
        String strNw = SystemProperties.get(PROPERTY_DATA_NETWORK_TYPE, "unknown");
        return (strNw.indexOf("EvDo") != -1 || strNw.indexOf("eHRPD") != -1);
    }

    /**
     * Both read-only properties are read on every call; a missing carrier property falls back to
     * text that cannot equal usc.
     */
    static public boolean isSVLTE(){
        return SystemProperties.getBoolean("ro.ril.svlte1x", false);
    }

    static public boolean isUSC(){
        return "usc".equalsIgnoreCase(
                SystemProperties.get("ro.carrier", "unkown"));
    }

    /**
     * Reads the global setting each time; a missing value counts as off.
     */
    protected boolean isAirplaneModeOn() {
        return Settings.Global.getInt(mService.getContentResolver(),
            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True only when the active network is Wi-Fi and connected; no active network gives false.
     */
    protected boolean isWifiConnected() {
        NetworkInfo info = mCM.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return info.isConnected();
        }

        return false;
    }

    /**
     * Arms an alarm only when data is in service on LTE or EHRPD, the network operator is in the
     * list and IMS is not registered; in any other case a pending check alarm is cancelled.
     */
    public void checkImsRegistrationState(int networkType, int dataState) {
        // Despite the name, this is true for LTE and EHRPD with data in service.
        boolean dataTo3GOr2G = (dataState == ServiceState.STATE_IN_SERVICE)
            && ((networkType == TelephonyManager.NETWORK_TYPE_LTE)
            || (networkType == TelephonyManager.NETWORK_TYPE_EHRPD));

        // if the conditions are not met or not in VZW, cancel the timer of checking IMS state.
        boolean notCheck = !dataTo3GOr2G || !isMatchVZWOperator();

        // if in VZW and IMS is not registered, don't cancel the timer,
        // and wait and see whether an IMS registration
        // in given minutes set in system properties is received.
        if (dataTo3GOr2G && isMatchVZWOperator()) {
            if (mImsRegistered) {
                notCheck = true;

                if (DEBUG) {
                    Log.d(TAG, "IMS is registered currently.");
                }
            } else {
                // start the checking timer
                notCheck = false;
            }
        }

        // Cancelling clears the stored intent so a late alarm delivery is ignored by
        // handleTimeOnImsRegisterCheck.
        if (notCheck) {
            // cancel timer
            if (mImsRegisterCheckIntent != null) {
                AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                am.cancel(mImsRegisterCheckIntent);
                mImsRegisterCheckIntent = null;
            }
        } else {
            // cancel existing timer and start a new one
            if (networkType != mNetworkType) {
                if (DEBUG)
                    Log.v(TAG,
                            "checkImsRegistrationState for network changed, old network type = "
                                    + mNetworkType + ", new network type = " + networkType);
            } else {
                if (DEBUG)
                    Log.v(TAG,
                            "checkImsRegistrationState for IMS deregistered, network type = "
                                    + mNetworkType);
            }

            // Any pending check is cancelled first, so every qualifying call restarts the wait
            // from now.
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            if (mImsRegisterCheckIntent != null) {
                am.cancel(mImsRegisterCheckIntent);
                mImsRegisterCheckIntent = null;
            }

            // get timer value in min. set to 15 min if the property not defined
            int timer = SystemProperties.getInt(PROPERTY_IMS_REGISTER_TIMER, 15);
            Intent myIntent = new Intent("com.motorola.bach.modemstats.time-on-ims-register");
            mImsRegisterCheckIntent = PendingIntent.getBroadcast(mService, 0, myIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

            // The property is in minutes, 15 when unset: 15 * 60 * 1000 = 900000 ms of elapsed
            // time, with a wakeup alarm.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + timer * 60 * 1000, mImsRegisterCheckIntent);
            if (DEBUG)
                Log.v(TAG,
                        "checkImsRegistrationState for IMS deregisterred, timer start");
        }
    }

    // timer is expired while waiting for IMS registration. Log the failure event
    public void handleTimeOnImsRegisterCheck(Intent intent) {
        if (DEBUG) {
            Log.v(TAG, "checkImsRegistrationState for IMS deregisterred, timer expired");
        }

        // A null intent means the check was cancelled after the alarm was queued, so the expiry is
        // ignored.
        if (mImsRegisterCheckIntent != null) {
            mImsRegisterCheckIntent = null;

            // in the timer expired time, ims registration state may change again, so check the state again
            if (!mImsRegistered &&
                ((mNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
                 || (mNetworkType == TelephonyManager.NETWORK_TYPE_EHRPD))) {
                if (DEBUG) {
                    Log.v(TAG,
                        "handleTimeOnImsRegisterCheck, trigger IMS-Register failure event.");
                }
                logImsRegistrationEvent(false);
            }
        }
    }

    /**
     * Reports only on a listed operator and only when the status differs from the last one
     * reported, so repeated failures are logged once until a success comes in between.
     */
    private void logImsRegistrationEvent(boolean isImsRegistered) {
        if (!isMatchVZWOperator()) return;

        // Example: starting from -1, a failure (0) is logged; a second failure is skipped; then a
        // success (1) is logged.
        int statusNow = isImsRegistered ? 1 : 0;

        if (statusNow == mImsRegistrationStatusReported) {
            return;
        }

        mImsRegistrationStatusReported = statusNow;

        long curTime = System.currentTimeMillis();
        CheckinEvent event = null;
        try {
            event = new CheckinEvent("CALL_PERF_STATS", "IMS_REGISTER",
                    "2.2", curTime);
            event.setValue("net_type", ratToString(mTM.getNetworkType()));
            event.setValue("roam_stat", mTM.isNetworkRoaming() ? "yes" : "no");
            event.setValue("ims_register", isImsRegistered ? "yes" : "no");
            event.setValue("rssi", mRssi);
            event.setValue("ecio", mEcio);
            // Here multi-RAB means a call is in progress at the time of the IMS report.
            event.setValue("multi_rab",
                mTM.getCallState() == TelephonyManager.CALL_STATE_IDLE ? "no" : "yes");
            event.setValue("sinr", mService.getSINR());
            event.setValue("display_on", mService.mDisplayOn ? "yes" : "no");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mModemStatsUtils.logEvent(event);

        // Failures also get a location event and a dropbox feed; successes are only checked in.
        if (!isImsRegistered) {
            // log location event
            mModemStatsUtils.logLocationEvent("IMS_REGISTER_FAIL", curTime);
            // log dropbox feed
            String feed = "ts: " + curTime
                    + ",NetworkType: "
                    + TelephonyManager.getNetworkTypeName(mNetworkType)
                    + ",ImsRegister: " + (isImsRegistered ? "yes" : "no");
            mModemStatsUtils.addToDropbox("IMS_REGISTER_FAIL", feed, false);
        }
    }

    /**
     * A missing extra counts as not registered.
     */
    public void handleImsRegistrationStateNotification(Intent intent) {
        boolean registered = intent.getBooleanExtra("com.motorola.internal.intent.extra.IMS_REGISTRATION_STATE",
            false);

        if (DEBUG)
            Log.v(TAG,
                "handleImsRegistrationStateNotification, registered=" + registered);

        // Only real changes act; a repeated notification with the same state does nothing.
        if (mImsRegistered != registered) {
            mImsRegistered = registered;
            if (registered) {
                // cancel the scheduled check timer
                if (mImsRegisterCheckIntent != null) {
                    AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                    am.cancel(mImsRegisterCheckIntent);
                    mImsRegisterCheckIntent = null;
                }

                logImsRegistrationEvent(true);
            } else {
                // On deregistration the cached RAT and data state decide whether a new check alarm
                // starts.
                int networkType = mNetworkType;
                int dataState = mDataServiceState;

                // start the timer to check the state
                checkImsRegistrationState(networkType, dataState);
            }
        }
    }

    /**
     * Exact string match of the network operator against a fixed list; a null operator matches
     * nothing.
     */
    static class VZWOperatorParser {
        static String[] VZWOperatorArray = {"310004", "311480"};

        static boolean isMatch(String operator) {
            for (String op : VZWOperatorArray) {
                if (TextUtils.equals(op, operator)) return true;
            }
            return false;
        }
    }

    /**
     * Reads the current network operator on each call, so the result follows roaming and network
     * changes.
     */
    protected boolean isMatchVZWOperator() {
        return VZWOperatorParser.isMatch(mTM.getNetworkOperator());
    }

    /**
     * The order of constants is significant: isUpgrade treats the first five ordinals as upgrades,
     * so inserting or reordering entries changes that classification.
     */
    protected enum TypeChange {
        VOICE_VT_TX,
        VOICE_VT_RX,
        VOICE_VT,
        VT_TX_VT,
        VT_RX_VT,
        VT_VOICE,
        VT_TX_VOICE,
        VT_RX_VOICE,
        VT_VT_TX
    }

    /**
     * mStart is elapsedRealtime for measuring duration and mTime is wall-clock time for the event
     * timestamp.
     */
    class OOSStartData {
        long mStart;
        long mTime;
        String mCause;
    }

    /**
     * Per-call state that lives from first lookup until clearCallStatsInfo, carrying the UUID, the
     * sticky VT and Wi-Fi flags and any pending CS fallback report.
     */
    class CallStatsInfo {
        private int mIndex;
        private String mCallingUuid;
        private PendingIntent mCsFallbackIntent;
        private String mCsFallbackFailureInfo;
        private boolean mIsImsVTCall;
        private boolean mIsCallOnWifi;

        public CallStatsInfo(int index) {
            mIndex = index;
            // The UUID is taken once at creation, so all events for this call share it.
            mCallingUuid = String.valueOf(System.currentTimeMillis());
            mCsFallbackIntent = null;
            mCsFallbackFailureInfo = null;
            mIsImsVTCall = false;
            mIsCallOnWifi = false;
        }

        public int getIndex() {
            return mIndex;
        }

        public String getCallingUuid() {
            return mCallingUuid;
        }

        public void setCsFallbackIntent(PendingIntent intent) {
            mCsFallbackIntent = intent;
        }

        public void setCsFallbackFailureInfo(String info) {
            mCsFallbackFailureInfo = info;
        }

        /**
         * Sticky flag: passing false never clears a value already set to true.
         */
        public void setImsVTCall(boolean isVT) {
            mIsImsVTCall = mIsImsVTCall || isVT;
        }

        public boolean isImsVTCall() {
            return mIsImsVTCall;
        }

        /**
         * Same sticky rule as the VT flag, so a later handover back off Wi-Fi leaves it true.
         */
        public void setCallOnWifi(boolean isWifi) {
            mIsCallOnWifi = mIsCallOnWifi || isWifi;
        }

        public boolean isCallOnWifi() {
            return mIsCallOnWifi;
        }

        /**
         * When a fallback report is still pending, it is flushed now so it is not lost when the
         * record is removed.
         */
        public void clear() {
            if (isFallbackAlarmRunning()) {
                stopFallbackAlarm();
                addFallback2Bug2Go();
            }
        }

        /**
         * Does nothing if AlarmManager is unavailable.
         */
        public void startCsFallbackAlarm() {
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // Cancels any earlier alarm for this call before arming a new one.
                stopFallbackAlarm();

                Intent intent = new Intent("com.motorola.bach.modemstats.cs-fall-back-alarm");
                intent.putExtra("CsFallbackCallingIndexExtra", mIndex);
                // The call index is the request code, giving each call its own PendingIntent; the
                // non-wakeup alarm fires 1200000 ms (20 minutes) later and is delivered once the
                // device is awake.
                mCsFallbackIntent = PendingIntent.getBroadcast(mService, mIndex, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // 20 minutes
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + 1200000L, mCsFallbackIntent);
                if (DEBUG) {
                    Log.d(TAG, "Start cs fallback alarm for calling " + mIndex);
                }
            }
        }

        /**
         * Cancels only when an intent is held, then drops the reference so isFallbackAlarmRunning
         * turns false.
         */
        public void stopFallbackAlarm() {
            if (isFallbackAlarmRunning()) {
                AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    am.cancel(mCsFallbackIntent);
                }
                mCsFallbackIntent = null;
                if (DEBUG) {
                    Log.d(TAG, "Stop cs fallback alarm for calling " + mIndex);
                }
            }
        }

        public boolean isFallbackAlarmRunning() {
            return mCsFallbackIntent != null;
        }

        /**
         * Writes the held text to dropbox at most once, because the text is cleared afterwards;
         * returns false when there was nothing to write.
         */
        public boolean addFallback2Bug2Go() {
            // only timer-called or end-of-call, current bug2go failure info could be added
            boolean isAdded = false;
            if (!TextUtils.isEmpty(mCsFallbackFailureInfo)) {
                if (DEBUG) {
                    Log.d(TAG, "addFallback2Bug2Go for calling " + mIndex
                            + ": " + mCsFallbackFailureInfo);
                }
                mModemStatsUtils.addToDropbox("VOLTE_FALLBACK", mCsFallbackFailureInfo, false);
                mCsFallbackFailureInfo = null;
                isAdded = true;
            }

            return isAdded;
        }
    }

    /**
     * Must run before any callback: later methods dereference mTM, mCM and the call list without
     * null checks.
     */
    protected void init() {
        mAM = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        mCM = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTM = (TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE);
        // Idle data and voice periods start at construction, so the first activity or call
        // measures idle time from here.
        mData_Idle_Session_Start = mVoice_Idle_Session_Start = SystemClock.elapsedRealtime();
        mImsRegistered = mTM.isImsRegistered();
        mCallStatsInfoList = new ArrayList<CallStatsInfo>();
        mCallStatsInfoList.clear();
    }

    /**
     * Subscribes to six event kinds; callbacks for these start arriving only after this call.
     */
    public void register() {
        mTM.listen(this, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CALL_STATE
                    | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CELL_INFO);
    }

    /**
     * LISTEN_NONE stops all callbacks, but alarms already armed are not cancelled here.
     */
    public void unregister() {
        mTM.listen(this, PhoneStateListener.LISTEN_NONE);
    }
}
