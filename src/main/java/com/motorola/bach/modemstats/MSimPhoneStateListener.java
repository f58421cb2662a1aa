/*
 * Turns telephony callbacks for one subscription on a multi-SIM device into checkin statistics
 * events. Each callback reads subscription-specific values through MSimTelephonyManager and
 * updates fields inherited from MPhoneStateListener. When this subscription is the service's
 * active data subscription, it also copies them into shared ModemStatsService fields and the
 * service's data-stall tracker. Data active/idle, voice active/idle and time-on-RAT timing is kept
 * as elapsed-realtime start stamps, where zero means not started; logHOEvent and
 * logRATChangedEvent close and reset those stamps. Call drop, VT upgrade/downgrade and handover
 * events come from broadcast intents keyed by a call index. Callbacks start after register and
 * stop after unregister.
 */
package com.motorola.bach.modemstats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.MSimTelephonyManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.android.provider.CheckinEvent;

/**
 * Adds subscription-aware lookups to the base listener. All per-subscription state, such as
 * mSubscription, mNetworkType and mDataDirection, lives in inherited fields.
 */
public class MSimPhoneStateListener extends MPhoneStateListener {
    /**
     * Multi-SIM telephony handle set once in the constructor. Every network type, roaming,
     * operator and listen call goes through it, paired with mSubscription.
     */
    private MSimTelephonyManager mMSimTM = null;

    public MSimPhoneStateListener(ModemStatsService service, int subscription) {
        super(service, subscription);
        mMSimTM = MSimTelephonyManager.getDefault();
    }

    /*
     * (non-Javadoc)
     * @see android.telephony.PhoneStateListener#onServiceStateChanged(android.telephony.ServiceState)
     */
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        // Service and data registration states come from the callback, but the network type is
        // queried for mSubscription. All three values then describe this subscription.
        int state = serviceState.getState();
        int datastate = serviceState.getDataRegState();
        int networkType = mMSimTM.getNetworkType(mSubscription);

        if (DEBUG) {
            Log.v(TAG, "onServiceStateChanged, subscription: " + mSubscription);
            Log.v(TAG, "old state=" + mServiceState + ", new state=" + state);
            Log.v(TAG, "old data state=" + mDataServiceState + ", new data state=" + datastate);
            Log.v(TAG, "old network type=" + mNetworkType + ", new network type=" + networkType);
        }

        // The utils copy gets the raw ServiceState before any of the comparisons below touch the
        // stored fields.
        if (mAdamEnabled && mModemStatsUtils != null) {
            mModemStatsUtils.updateServiceState(serviceState, networkType);
        }

        // The IMS registration recheck runs only when the RAT or the data registration state
        // actually changed. It also runs only on the data subscription, so the other SIM never
        // triggers it.
        if ((networkType != mNetworkType) || (datastate != mDataServiceState)) {
            // only check if current sub is data active
            if (mSubscription == mService.getActiveDataSubscription()) {
                checkImsRegistrationState(networkType, datastate);
            }
        }

        /* instrumentation start */
        /* log RAT change event */
        if (networkType != mNetworkType) {
            /* log RAT changed event */
            if (hasRATChanged(networkType)) {
                // Runs before mNetworkType is updated. logRATChangedEvent therefore still sees the
                // RAT being left and charges the elapsed time to it.
                logRATChangedEvent();
            }
            /* log HO event */
            if ((mNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN)
                    && (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
                // A handover is logged only between two known types. LTE to UNKNOWN on loss of
                // coverage counts as a RAT change but not a handover, and so does UNKNOWN to LTE
                // on return.
                logHOEvent(networkType);
            }

            // Updated only after both log calls, because they read mNetworkType as the old type.
            // For LTE to UMTS, logHOEvent writes old_net_type from mNetworkType while it still
            // holds LTE.
            mOldNetworkType = mNetworkType;
            mNetworkType = networkType;
        }

        /*
         * if service state changed from non-OOS state to OOS state, or from OOS
         * state to non-OOS state, it is necessary to turn on/off instrumentation
         * timer.
         */
        if ((mServiceState == ServiceState.STATE_IN_SERVICE) && (state != mServiceState)) {
            // The voice out-of-service timer starts on any move away from STATE_IN_SERVICE, to out
            // of service, emergency only or power off. It stops with an event on the return. A
            // move between two non-service states does neither.
            startVoiceOutOfService();
        } else if ((mServiceState != ServiceState.STATE_IN_SERVICE)
                && (state == ServiceState.STATE_IN_SERVICE)) {
            stopVoiceOutOfServiceAndLogEvent();
        }

        // Data out-of-service timing is kept only for the active data subscription. The other
        // SIM's data registration changes are ignored here.
        if (mSubscription == mService.getActiveDataSubscription()) {
            if ((mDataServiceState == ServiceState.STATE_IN_SERVICE)
                    && (datastate != mDataServiceState)) {
                startDataOutOfService();
            } else if ((mDataServiceState != ServiceState.STATE_IN_SERVICE)
                    && (datastate == ServiceState.STATE_IN_SERVICE)) {
                stopDataOutOfService();
            }
        }

        // mDataActivity is cleared when data registration leaves service, on any subscription.
        // Both checks on datastate are needed so that an unchanged state does not clear it.
        if ((mDataServiceState == ServiceState.STATE_IN_SERVICE)
                && (datastate != mDataServiceState)
                && (datastate != ServiceState.STATE_IN_SERVICE)) {
            mDataActivity = false;
        }

        // Stored only now, because every comparison above needs the previous state.
        mServiceState = state;
        mDataServiceState = datastate;
        // Only the data subscription publishes into the shared service fields. On a dual-SIM
        // device the service therefore reflects the data SIM, and the other instance keeps its
        // values to itself.
        if (mSubscription == mService.getActiveDataSubscription()) {
            // Update latest state and network type
            mService.mNetworkType = mNetworkType;
            mService.mOldNetworkType = mOldNetworkType;
            mService.mServiceState = mServiceState;
            mService.mDataServiceState = mDataServiceState;

            // mLteCamped is sticky: it is set the first time data is in service on LTE and is not
            // cleared anywhere in this listener.
            if (!mService.mLteCamped && (mDataServiceState == ServiceState.STATE_IN_SERVICE)
                    && (TelephonyManager.NETWORK_TYPE_LTE == mNetworkType)) {
                /* Mark LTE as camped the first time data is in service on LTE */
                mService.mLteCamped = true;
            }

            // The data-stall tracker may be absent, so it is only fed when present. It receives
            // the freshly queried networkType, which equals mNetworkType at this point.
            if (mService.mDataStallInstance != null) {
                mService.mDataStallInstance.onServiceStateChanged(datastate, networkType);
            }
        }
        /* instrumentation end */
    }

    /*
     * (non-Javadoc)
     * @see android.telephony.PhoneStateListener#onSignalStrengthsChanged(android.telephony.SignalStrength)
     */
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // mRssi and mEcio hold different metrics depending on technology. LTE uses dBm and RSRQ;
        // GSM/UMTS uses dBm and bit error rate; EVDO and CDMA use dBm and Ec/Io. Readers get
        // whichever pair matched the last update.
        if (signalStrength.isGsm()) {
            if (isLte()) {
                mRssi = signalStrength.getLteDbm();
                mEcio = signalStrength.getLteRsrq();
                if (DEBUG) {
                    Log.v(TAG, "Subscription: " + mSubscription
                            + ", LTE mRssi=" + mRssi + ", mEcio=" + mEcio);
                }
            } else {
                mRssi = signalStrength.getGsmDbm();
                mEcio = signalStrength.getGsmBitErrorRate();
                if (DEBUG) {
                    Log.v(TAG, "Subscription: " + mSubscription
                            + ", GSM mRssi=" + mRssi + ", mEcio=" + mEcio);
                }
            }
        } else if (isEvdo()) {
            // A non-GSM signal is read as EVDO when isEvdo holds, and as CDMA otherwise.
            mRssi = signalStrength.getEvdoDbm();
            mEcio = signalStrength.getEvdoEcio();
            if (DEBUG) {
                Log.v(TAG, "Subscription: " + mSubscription
                        + ", EVDO mRssi=" + mRssi + ", mEcio=" + mEcio);
            }
        } else {
            mRssi = signalStrength.getCdmaDbm();
            mEcio = signalStrength.getCdmaEcio();
            if (DEBUG) {
                Log.v(TAG, "Subscription: " + mSubscription
                        + ", CDMA mRssi=" + mRssi + ", mEcio=" + mEcio);
            }
        }
        // Only the data subscription's signal reaches the service fields and the data-stall
        // tracker, matching how service state is mirrored.
        if (mSubscription == mService.getActiveDataSubscription()) {
            mService.mRssi = mRssi;
            mService.mEcio = mEcio;
            if (mService.mDataStallInstance != null) {
                mService.mDataStallInstance.onSignalStrengthChanged(mRssi);
            }
        }
        // Utils tracking runs for every subscription when mAdamEnabled is set and the utils object
        // exists.
        if (mAdamEnabled && mModemStatsUtils != null) {
            mModemStatsUtils.updateMobileStrength(mRssi, mEcio);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.telephony.PhoneStateListener#onDataActivity(int)
     */
    @Override
    public void onDataActivity(int direction) {
        // Tracks active versus idle data time as two alternating stamped periods. A switch to an
        // active direction closes the idle period, and a switch to none or dormant closes the
        // active period.
        if (DEBUG) {
            Log.v(TAG, "onDataActivity, subscription: " + mSubscription + ", direction is: "
                    + direction);
        }

        // only track data activity while the data link is connected
        if (mMSimTM.getDataState() == TelephonyManager.DATA_CONNECTED) {
            // Callbacks while data is not connected skip the timers, but mDataDirection is still
            // updated at the end. The next connected callback then compares against that
            // direction.
            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_IN:
                case TelephonyManager.DATA_ACTIVITY_OUT:
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    // When there is Data Activity, start active timer
                    if (mData_Active_Session_Start == 0) {
                        // The active stamp is set only if none is open, so repeated IN, OUT and
                        // INOUT callbacks keep the first stamp.
                        mData_Active_Session_Start = SystemClock.elapsedRealtime();
                    }

                    // Calculate and Set Idle duration
                    boolean changedToActive = (mDataDirection == TelephonyManager.DATA_ACTIVITY_NONE)
                            || (mDataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT);
                    // Idle time is closed only on a move from NONE or DORMANT. A previous
                    // direction of -1, set after a handover or loss of service, counts as neither,
                    // so nothing is added.
                    if (changedToActive) {
                        if (mData_Idle_Session_Start == 0) {
                            if (DEBUG) {
                                Log.v(TAG, "First Data Activity after No Service"
                                        + " or Rat change");
                            }
                            // No idle period was open, so one starts now. The duration added on
                            // the next line is then zero.
                            mData_Idle_Session_Start = SystemClock.elapsedRealtime();
                        }

                        // Whole seconds per stretch. With idle stamped at 10000 ms and activity at
                        // 13500 ms, 3500 / 1000 = 3 is added to mIdle_duration, and the fraction
                        // is dropped each time.
                        long idle_duration = ((SystemClock.elapsedRealtime() - mData_Idle_Session_Start) / 1000);
                        mIdle_duration += idle_duration;
                        // Zero marks the idle period as closed, so the next NONE or DORMANT
                        // callback starts a fresh one.
                        mData_Idle_Session_Start = 0;
                        if (DEBUG) {
                            Log.v(TAG, "set Idle duration with Data Link state Change, duration="
                                    + idle_duration + " Curr_idle_dur=" + mIdle_duration
                                    + ", old_dir=" + mDataDirection);
                        }
                    }
                    break;

                case TelephonyManager.DATA_ACTIVITY_NONE:
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    // When there is no Data Activity, start idle timer
                    if (mData_Idle_Session_Start == 0) {
                        // The idle stamp is kept if already running, so repeated NONE or DORMANT
                        // callbacks do not restart it.
                        mData_Idle_Session_Start = SystemClock.elapsedRealtime();
                    }

                    // Calculate and Set Active duration
                    boolean changedToIdle = (mDataDirection == TelephonyManager.DATA_ACTIVITY_IN)
                            || (mDataDirection == TelephonyManager.DATA_ACTIVITY_OUT)
                            || (mDataDirection == TelephonyManager.DATA_ACTIVITY_INOUT);
                    // Active time is closed only on a move from IN, OUT or INOUT. From -1 or from
                    // another idle direction nothing is added.
                    if (changedToIdle) {
                        if (mData_Active_Session_Start == 0) {
                            if (DEBUG) {
                                Log.v(TAG, "First Data Activity after No Service"
                                        + " or Rat change," + " start Idle Timer");
                            }
                            // No active period was open, so a zero-length one is closed instead of
                            // measuring from a zero stamp.
                            mData_Active_Session_Start = SystemClock.elapsedRealtime();
                        }

                        long active_duration = ((SystemClock.elapsedRealtime() - mData_Active_Session_Start) / 1000);
                        mActive_duration += active_duration;
                        mData_Active_Session_Start = 0;
                        if (DEBUG) {
                            Log.v(TAG,
                                    "set Active duration with Data Link state Change, duration="
                                            + active_duration + " Curr_Act_dur="
                                            + mActive_duration + ", old_dir=" + mDataDirection);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Recorded for every callback, including directions handled by the default branch and
        // callbacks while disconnected.
        mDataDirection = direction;
    }

    /*
     * (non-Javadoc)
     * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (DEBUG) {
            Log.v(TAG, "onCallStateChanged, subscription: " + mSubscription);
            Log.v(TAG, "state is " + state + " incomingnumber is " + incomingNumber);
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE closes an active voice period only if one is open, so repeated IDLE
                // callbacks add nothing. The idle stamp then starts the next idle stretch.
                if (mVoiceCallActive) {
                    // With the active stamp at 20000 ms and IDLE at 95000 ms, 75 seconds are added
                    // to mActive_Voice_Duration.
                    long voice_potential_active_duration = ((SystemClock.elapsedRealtime() - mVoice_Active_Session_Start) / 1000);
                    mActive_Voice_Duration += voice_potential_active_duration;
                    mVoice_Idle_Session_Start = SystemClock.elapsedRealtime();
                    setVoiceCallActive(false);
                    if (DEBUG) {
                        Log.v(TAG, "Active_Voice_Duration=" + mActive_Voice_Duration);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // On ringing or off-hook, the data-stall check is stopped only under all of these
                // conditions: this is the data subscription, a tracker exists, its type is
                // "LinkLost", isUSC holds and isSVLTE does not.
                if ((mSubscription == mService.getActiveDataSubscription()) &&
                        (mService.mDataStallInstance != null) &&
                        ("LinkLost".equals(
                                mService.mDataStallInstance.getType())) &&
                        isUSC() && !isSVLTE()) {
                    // MT call to detect non-human caused data stalls
                    if (DEBUG) {
                        Log.v(TAG, "for non-svlte USC Nw, stop MT caused data stall");
                    }
                    mService.stopDataStall();
                }

                // RINGING followed by OFFHOOK both reach this branch. The mVoiceCallActive flag
                // lets only the first one close the idle stretch and stamp the active start.
                if (!mVoiceCallActive) {
                    long voice_potential_idle_duration = ((SystemClock.elapsedRealtime() - mVoice_Idle_Session_Start) / 1000);
                    mIdle_Voice_Duration += voice_potential_idle_duration;
                    mVoice_Active_Session_Start = SystemClock.elapsedRealtime();
                    setVoiceCallActive(true);
                    if (DEBUG) {
                        Log.v(TAG, "Idle_Voice_Duration=" + mIdle_Voice_Duration);
                    }
                }
                break;
        }
    }

    @Override
    protected void setVoiceCallActive(boolean active) {
        // The flag is stored for this instance before any broadcast, so the state is the same
        // whichever subscription this is.
        mVoiceCallActive = active;

        // send additional broadcast intent to the service if this
        // local PhoneStateListener instance represents Non-DDS card
        if (mSubscription != mService.getActiveDataSubscription()) {
            Intent in = new Intent("com.motorola.internal.intent.action.DATA_UNAVAILABLE_FOR_VOICE");
            in.putExtra("com.motorola.internal.intent.extra.DATA_UNAVAILABLE", active);
            in.setPackage(mService.getPackageName());
            mService.sendBroadcast(in);
        }
    }

    @Override
    public void logOutOfServiceEvent() {
        if (DEBUG) {
            Log.v(TAG, "logOutOfServiceEvent, cause=" + mVoiceOOSStartData.mCause);
        }

        // Duration uses the elapsed-realtime start, so wall-clock changes do not affect it. mTime
        // supplies the event's timestamp.
        long duration = (SystemClock.elapsedRealtime() - mVoiceOOSStartData.mStart) / 1000;
        CheckinEvent ce = null;

        try {
            ce = new CheckinEvent("MOT_OUT_OF_SERVICE", "OUT_OF_SERV", "2.2",
                    mVoiceOOSStartData.mTime);
            ce.setValue("duration", duration);
            // An empty or null cause is recorded as "unspecified" rather than left blank.
            ce.setValue("cause", TextUtils.isEmpty(mVoiceOOSStartData.mCause) ?
                    "unspecified" : mVoiceOOSStartData.mCause);
            ce.setValue("sim_slot", mSubscription);
            ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logged after the try block, so whatever ce holds at that point is handed to the utils.
        mModemStatsUtils.logEvent(ce);
    }

    @Override
    public void logHOEvent(int newNetworkType) {
        if (DEBUG) {
            Log.v(TAG, "logHOEvent, old network type=" + mNetworkType
                    + ", new network type=" + newNetworkType);
        }

        // Both data session stamps restart at the handover, so time on the new RAT is measured
        // from here.
        mData_Active_Session_Start = SystemClock.elapsedRealtime();
        mData_Idle_Session_Start = SystemClock.elapsedRealtime();

        // assume character of new RAT same as the old RAT, using data direction to determine if
        // we can assume it's active ( active === has data traffic, )
        int ho_type = 0; /* 0: idle or unknow HO state */
        // ho_type is 1 only when the last data direction was IN, OUT or INOUT. NONE, DORMANT and
        // -1 all give 0.
        switch (mDataDirection) {
            case TelephonyManager.DATA_ACTIVITY_IN:
            case TelephonyManager.DATA_ACTIVITY_OUT:
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                ho_type = 1; /* 1: Active HO state */
                break;
            case TelephonyManager.DATA_ACTIVITY_NONE:
            case TelephonyManager.DATA_ACTIVITY_DORMANT:
            default:
                ho_type = 0;
                break;
        }

        CheckinEvent ce = null;
        // One wall-clock timestamp is shared by the checkin event and the location event, so the
        // two can be matched.
        long timeOfOccurrance = System.currentTimeMillis();
        try {
            ce = new CheckinEvent("CALL_PERF_HO_SUCCESS", "HO_STATS", "2.2",
                    timeOfOccurrance);
            ce.setValue("old_net_type", ratToString(mNetworkType));
            ce.setValue("new_net_type", ratToString(newNetworkType));
            ce.setValue("rssi", mRssi);
            ce.setValue("ecio", mEcio);
            // Roaming is queried for this subscription at logging time, not taken from the
            // ServiceState that triggered the handover.
            ce.setValue("roam_stat", mMSimTM.isNetworkRoaming(mSubscription) ? "yes" : "no");
            ce.setValue("ho_type", ho_type);
            ce.setValue("sim_slot", mSubscription);
            ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

        } catch (Exception e) {
            e.printStackTrace();
        }
        mModemStatsUtils.logEvent(ce);
        // After logging, the direction becomes -1, so the next onDataActivity callback neither
        // closes an idle period nor closes an active one.
        mModemStatsUtils.logLocationEvent("CALL_PERF_HO_SUCCESS", timeOfOccurrance);

        // reset dataActiveState to -1 as unknown
        mDataDirection = -1;
    }

    @Override
    public void logRATChangedEvent() {
        if (DEBUG) {
            Log.v(TAG, "logRATChangedEvent");
        }

        // Cancel the current time on RAT check timer
        if (mTsrAlarmIntent != null) {
            // Any pending time-on-RAT alarm is cancelled first, so each RAT change restarts the
            // twelve-hour check.
            cancelTimeOnRatAlarm();
        }

        // Start new Time on RAT check timer for 12 hours for new service state
        if (mTsrAlarmIntent == null) {
            // A new alarm is set only when mTsrAlarmIntent is null after the cancel step.
            if (DEBUG) {
                Log.v(TAG, "time on rat timer start");
            }
            AlarmManager am = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.motorola.bach.modemstats.time-on-rat");
            // Request code 0 with the same action gives a matching PendingIntent each time.
            // AlarmManager.set therefore replaces an earlier alarm for it instead of adding one.
            mTsrAlarmIntent = PendingIntent.getBroadcast(mService, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
            // device when the alarm fires.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + AlarmManager.INTERVAL_HALF_DAY, mTsrAlarmIntent);
        }

        // When called from onServiceStateChanged, mNetworkType is still the RAT being left.
        // Leaving UNKNOWN only stamps the start of the new RAT, so no time-on-RAT event covers the
        // period without service.
        if (mNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            // entering No svc or onOutofSvcTimer expiry, save time, dont log OOS
            // event here
            mStartTimeRatChange = SystemClock.elapsedRealtime();
        } else {
            long duration;
            // The new type is queried directly, because mNetworkType has not yet been updated by
            // the caller.
            int networkType = mMSimTM.getNetworkType(mSubscription);
            // if mStartTimeRatChange is zero, no OOS happened
            // In such a case, set mStartTimeRatChange
            if (mStartTimeRatChange == 0) {
                // A zero start means no earlier stamp. Stamping now makes the duration below zero
                // instead of counting from boot.
                mStartTimeRatChange = SystemClock.elapsedRealtime();
            }

            // On entering a new Rat or exting from an OOS state, capture time
            // and log high level event with duration: last occur Rat to new Rat
            long newRatChangeTime = SystemClock.elapsedRealtime();
            // With the last RAT change stamped at 60000 ms and now at 3660000 ms, duration is 3600
            // seconds. The stamp then moves to now for the next change.
            duration = (newRatChangeTime - mStartTimeRatChange) / 1000;
            // set last Rat start time to now for next Rat change
            mStartTimeRatChange = newRatChangeTime;

            // if on WIFI, always treat the device in Idle mode.
            if (!isWifiConnected()) {
                // After a handover or a reset at the end of this method both stamps may be zero.
                // They are started here so the subtraction below measures from now instead of from
                // zero.
                if (mData_Idle_Session_Start == 0) {
                    if (DEBUG) {
                        Log.v(TAG, "No Idle Data data link state after Handoff");
                    }
                    mData_Idle_Session_Start = SystemClock.elapsedRealtime();
                }

                if (mData_Active_Session_Start == 0) {
                    if (DEBUG) {
                        Log.v(TAG, "No Active Data Direction after Handoff");
                    }
                    mData_Active_Session_Start = SystemClock.elapsedRealtime();
                }

                // the last data direction decides whether the time on the old rat counts as
                // active or idle
                if (mDataDirection == TelephonyManager.DATA_ACTIVITY_NONE
                        || mDataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT) {
                    // The last direction decides where the open stretch goes. NONE or DORMANT adds
                    // the time since the idle stamp to the idle total.
                    long idle_duration = (SystemClock.elapsedRealtime() - mData_Idle_Session_Start) / 1000;
                    mIdle_duration += idle_duration;
                    if (DEBUG) {
                        Log.v(TAG, "set Idle duration, duration=" + idle_duration
                                + " Curr_Idle_dur=" + mIdle_duration);
                    }
                } else if (mDataDirection == TelephonyManager.DATA_ACTIVITY_IN
                        || mDataDirection == TelephonyManager.DATA_ACTIVITY_OUT
                        || mDataDirection == TelephonyManager.DATA_ACTIVITY_INOUT) {
                    // IN, OUT or INOUT adds the time since the active stamp. For example, a stamp
                    // 40 seconds ago adds 40 to mActive_duration before logging.
                    long active_duration = (SystemClock.elapsedRealtime() - mData_Active_Session_Start) / 1000;
                    mActive_duration += active_duration;
                    if (DEBUG) {
                        Log.v(TAG, "Set Active duration, duration=" + active_duration
                                + " Curr_Act_dur=" + mActive_duration);
                    }
                } else {
                    // Unknown direction: count the time as idle and reset the active duration
                    long idle_duration = (SystemClock.elapsedRealtime() - mData_Idle_Session_Start) / 1000;
                    // Any other direction, typically -1 after a handover or loss of service,
                    // counts the open stretch as idle and drops the accumulated active time.
                    mIdle_duration += idle_duration;
                    mActive_duration = 0;
                    if (DEBUG) {
                        Log.v(TAG, "Direction -1, set Idle duration, to duration=" + idle_duration
                                + " Curr_Idle_dur=" + mIdle_duration);
                    }
                }
            } else {
                // on WIFI, duration is set to idle
                if (DEBUG) {
                    Log.v(TAG, "Device on WIFI set Idle duration to Duration= " + duration);
                }
                // On Wi-Fi the whole time on the RAT is reported as idle: active is zeroed and
                // idle takes the full RAT duration, replacing any accumulated value.
                mActive_duration = 0;
                mIdle_duration = duration;
            }

            CheckinEvent ce = null;
            try {
                ce = new CheckinEvent("MOT_TIME_ON_RAT", "TIME_SPEND_ON_RAT", "2.2",
                        System.currentTimeMillis());
                // duration is the full time on the RAT, while active_duration and idle_duration
                // are the data split gathered since the previous RAT change.
                ce.setValue("duration", duration);
                ce.setValue("net_type", ratToString(mNetworkType));
                ce.setValue("active_duration", mActive_duration);
                ce.setValue("idle_duration", mIdle_duration);
                ce.setValue("rssi", mRssi);
                ce.setValue("sim_slot", mSubscription);
                ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

            } catch (Exception e) {
                e.printStackTrace();
            }

            mModemStatsUtils.logEvent(ce);

            // clear data context variables
            mActive_duration = 0;
            mIdle_duration = 0;
            // The voice accumulators are reset along with the data ones, so every counter starts
            // from zero on the next RAT.
            mIdle_Voice_Duration = 0;
            mActive_Voice_Duration = 0;

            // if new rat is NO service, set dataDirectionState to -1
            // to indicate the no action got after no svc
            if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                if (DEBUG) {
                    Log.v(TAG, "service -> No Service, old_data_dir=" + mDataDirection);
                }
                mDataDirection = -1; /* init to unknown direction */
            }

            /* clean up Data Session start state, they are initialized later */
            mData_Active_Session_Start = 0;
            mData_Idle_Session_Start = 0;
        }

    }

    @Override
    public void logCallDropEvent(Intent intent) {
        // Missing extras default to false, -1 or 0. An index of -1 is then rejected by
        // isCallIndexValid before anything is logged.
        boolean isIncoming = intent.getBooleanExtra("incoming", false);
        int index = intent.getIntExtra("index", -1);
        long disconnectTime = intent.getLongExtra("disconnected_time", 0);
        long duration = intent.getLongExtra("duration", 0);
        String cause = intent.getStringExtra("disconnected_cause");
        String ims_cause = intent.getStringExtra("disconnected_cause_additional");
        int callType = intent.getIntExtra("type", -1);
        int callDomain = intent.getIntExtra("domain", -1);

        if (DEBUG) {
            boolean isFallbackCall = intent.getBooleanExtra("fallback", false);
            long createTime = intent.getLongExtra("create_time", 0);
            boolean isWifiImsCall = intent.getBooleanExtra("wifi_ims_call", false);
            Log.v(TAG, "logCallDropEvent, isIncoming=" + isIncoming + ", disconnectTime="
                    + disconnectTime + ", duration=" + duration + ", cause=" + cause
                    + ", ims_cause=" + ims_cause + ", callType=" + callType
                    + ", callDomain=" + callDomain + ", isFallbackCall=" + isFallbackCall
                    + ", isImsRegistered=" + mImsRegistered
                    + ", isWifiImsCall=" + isWifiImsCall
                    + ", createTime=" + createTime
                    + ", index=" + index);
        }

        // An invalid index returns before any event or dropbox entry, and also before
        // clearCallStatsInfo.
        if (!isCallIndexValid(index)) {
            return;
        }
        CheckinEvent ce = null;
        // Exactly one of three events is logged. A normal disconnect is a success; a zero-duration
        // outgoing call is an origination failure; everything else is a drop.
        if (isNormalDisconnect(cause)) {
            if (DEBUG) {
                Log.v(TAG, "log normal call drop");
            }
            try {
                ce = new CheckinEvent("CALL_PERF_STATS_SUCCESS",
                        "CALL_PERF_STATS_SUCCESS", "2.2", disconnectTime);
                fillUpCallDropEvent(ce, intent);
                // The intent's duration is in milliseconds and is reported in whole seconds, so
                // 65400 becomes 65.
                ce.setValue("duration", duration / 1000);
                ce.setValue("bt_stat", isBluetoothScoOn() ? "on" : "off");
                ce.setValue("svc_stat", serviceStateToString(mServiceState));
                ce.setValue("cause", TextUtils.isEmpty(cause) ? "unspecified" : cause);
                ce.setValue("sim_slot", mSubscription);
                ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

            } catch (Exception e) {
                e.printStackTrace();
            }
            mModemStatsUtils.logEvent(ce);
            mModemStatsUtils.logLocationEvent("CALL_PERF_STATS_SUCCESS", disconnectTime);
        } else if ((duration == 0) && !isIncoming) {
            // A non-normal disconnect of an incoming call with zero duration is not an origination
            // failure; it falls through to the drop branch.
            if (DEBUG) {
                Log.v(TAG, "MO call failure");
            }
            try {
                ce = new CheckinEvent("CALL_PERF_STATS",
                        "CALL_ORIG_FAILURE", "2.2", disconnectTime);
                fillUpCallDropEvent(ce, intent);
                ce.setValue("cause", callOrigCause(cause));
                ce.setValue("cause_info", TextUtils.isEmpty(cause) ? "unspecified" : cause);
                ce.setValue("sim_slot", mSubscription);
                ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean bTriggerBug2Go = false;
            // Reserved system properties for QE
            // callOrigFailure.Bug2Go=0 : can follow the default settings
            // callOrigFailure.Bug2Go=1 : open Bug2Go for all kinds of call
            // callOrigFailure.Bug2Go=2 : close Bug2Go for all kinds of call
            String callOrigFailureBug2Go = SystemProperties.get("callOrigFailure.Bug2Go");
            // The property overrides the default. "2" disables the dropbox entry and "1" enables
            // it for every call type. Any other value, including an unset property, enables it
            // only for IMS calls.
            if ("2".equals(callOrigFailureBug2Go)) {
                // close Bug2Go for all kinds of call for QE
                bTriggerBug2Go = false;
            } else if ("1".equals(callOrigFailureBug2Go)) {
                // open Bug2Go for all kinds of call for QE
                bTriggerBug2Go = true;
            } else {
                if (isImsCall(callType, callDomain)) {
                    // only open Bug2Go for IMS call
                    bTriggerBug2Go = true;
                }
            }

            // An empty ims_cause is written as "-1", so the dropbox text always has all four
            // fields.
            if (bTriggerBug2Go) {
                // add to dropbox
                mModemStatsUtils.addToDropbox("CALL_ORIG_FAILURE",
                        "ts: " + disconnectTime
                        + ",Type: " + callOrigCause(cause)
                        + ",Subtype: " + (TextUtils.isEmpty(cause) ? "unspecified" : cause)
                        + ",ims_cause: " + (TextUtils.isEmpty(ims_cause) ? "-1" : ims_cause), false);
            }

            mModemStatsUtils.logEvent(ce);
            mModemStatsUtils.logLocationEvent("CALL_ORIG_FAILURE", disconnectTime);
        } else {
            if (DEBUG) {
                Log.v(TAG, "log abnormal call drop");
            }
            try {
                ce = new CheckinEvent("CALL_PERF_STATS",
                        "CALL_DROP", "2.2", disconnectTime);
                fillUpCallDropEvent(ce, intent);
                ce.setValue("duration", duration / 1000);
                ce.setValue("cause", callDropCause(cause));
                ce.setValue("cause_info", TextUtils.isEmpty(cause) ? "unspecified" : cause);
                ce.setValue("bt_stat", isBluetoothScoOn() ? "on" : "off");
                ce.setValue("sim_slot", mSubscription);
                ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

            } catch (Exception e) {
                e.printStackTrace();
            }

            // add to dropbox
            mModemStatsUtils.addToDropbox("CALL_DROP",
                    "ts: " + disconnectTime
                    + ",Type: " + callDropCause(cause)
                    + ",Subtype: " + (TextUtils.isEmpty(cause) ? "unspecified" : cause)
                    + ", ims_cause: " + (TextUtils.isEmpty(ims_cause) ? "-1" : ims_cause), false);

            mModemStatsUtils.logEvent(ce);
            mModemStatsUtils.logLocationEvent("CALL_DROP", disconnectTime);
        }

        // Reached by all three branches, so the call's stats entry for this index is removed once
        // its end has been logged.
        clearCallStatsInfo(index);
    }

    @Override
    public void logCallUpgradeDowngradeEvent(Intent intent) {
        long duration = intent.getLongExtra("duration", 0L);
        // The timestamp is the time of handling, not a time carried in the intent.
        long disconnectTime = System.currentTimeMillis();
        int cause = intent.getIntExtra("cause", -1);
        boolean bSuccess = intent.getBooleanExtra("result", false);
        int index = intent.getIntExtra("index", -1);
        int direction = intent.getIntExtra("type_change", -1);
        boolean isWifiImsCall = intent.getBooleanExtra("wifi_ims_call", false);

        if (DEBUG) {
            Log.v(TAG, "logCallUpgradeDowngradeEvent, cause=" + cause
                    + ", direction=" + direction
                    + ", isImsRegistered=" + mImsRegistered
                    + ", isWifiImsCall=" + isWifiImsCall
                    + ", index=" + index);
        }

        // A zero or negative duration, including a missing extra, returns before any lookup or
        // logging.
        if (duration <= 0) {
            if (DEBUG) {
                Log.d(TAG, "logCallUpgradeDowngradeEvent: calling duration: " + duration
                        + " is invalid, return");
            }
            return;
        }

        // Both a valid index and an existing CallStatsInfo are needed. Otherwise nothing is logged
        // and no entry is changed.
        if (isCallIndexValid(index)) {
            CallStatsInfo csi = getCallStatsInfo(index);
            if (csi != null) {
                int networkType;
                if (bSuccess) {
                    // A successful change marks the call as a VT call in its stats entry. A failed
                    // one leaves the flag as it was.
                    csi.setImsVTCall(true);
                }
                // a downgrade on a Wi-Fi IMS call is reported as IWLAN, anything else as LTE
                if (!isUpgrade(direction) && isWifiImsCall) {
                    networkType = TelephonyManager.NETWORK_TYPE_IWLAN;
                } else {
                    networkType = TelephonyManager.NETWORK_TYPE_LTE;
                }
                CheckinEvent ce = null;
                try {
                    ce = new CheckinEvent("CALL_PERF_STATS",
                            "VT_UPGRADE_DOWNGRADE", "2.2", disconnectTime);
                    ce.setValue("rssi", mRssi);
                    ce.setValue("ecio", mEcio);
                    ce.setValue("is_success", bSuccess);
                    ce.setValue("is_upgrade", isUpgrade(direction));
                    ce.setValue("cause", cause);
                    ce.setValue("net_type", ratToString(networkType));
                    ce.setValue("unique_id", csi.getCallingUuid());
                    // Milliseconds become whole seconds, as in the call drop event.
                    ce.setValue("duration", duration / 1000);
                    ce.setValue("ims_register", mImsRegistered);
                    ce.setValue("wifi_status", isWifiConnected());
                    ce.setValue("roam_stat", mMSimTM.isNetworkRoaming(mSubscription));
                    ce.setValue("sim_slot", mSubscription);
                    ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                mModemStatsUtils.logEvent(ce);
                mModemStatsUtils.logLocationEvent("VOLTE_UPGADE_DOWNGRADE", disconnectTime);
            }
        }
    }

    @Override
    public void logCallHandoverEvent(Intent intent) {
        long duration = intent.getLongExtra("duration", 0L);
        long disconnectTime = System.currentTimeMillis();
        int cause = intent.getIntExtra("cause", -1);
        int index = intent.getIntExtra("index", -1);
        // Only a status of exactly 1 counts as success. A missing extra defaults to 0, which
        // counts as failure.
        boolean bSuccess = (intent.getIntExtra("status", 0) == 1);
        int srcTech = intent.getIntExtra("srcTech", TelephonyManager.NETWORK_TYPE_UNKNOWN);
        int targetTech = intent.getIntExtra("targetTech", TelephonyManager.NETWORK_TYPE_UNKNOWN);

        if (DEBUG) {
            Log.v(TAG, "logCallHandoverEvent, cause=" + cause
                    + ", srcTech=" + srcTech
                    + ", targetTech=" + targetTech
                    + ", bSuccess=" + bSuccess
                    + ", index=" + index
                    + ", duration=" + duration);
        }

        if (duration <= 0) {
            if (DEBUG) {
                Log.d(TAG, "logCallHandoverEvent: calling duration: " + duration
                        + " is invalid, return");
            }
            return;
        }

        if (isCallIndexValid(index)) {
            CallStatsInfo csi = getCallStatsInfo(index);
            if (csi != null) {
                // The handover counts as going to Wi-Fi when the target technology is IWLAN,
                // whether or not it succeeded.
                boolean toWifi = (TelephonyManager.NETWORK_TYPE_IWLAN == targetTech);
                // need update CallStatsInfo
                if (bSuccess && toWifi) {
                    // The call is marked as on Wi-Fi only for a successful move to IWLAN.
                    csi.setCallOnWifi(true);
                }
                CheckinEvent ce = null;
                try {
                    ce = new CheckinEvent("CALL_PERF_STATS",
                            "VT_HANDOVER", "2.2", disconnectTime);
                    ce.setValue("to_wifi", toWifi);
                    ce.setValue("rssi", mRssi);
                    ce.setValue("ecio", mEcio);
                    ce.setValue("wifi_rssi", mModemStatsUtils.getCurrentWifiRssi());
                    ce.setValue("is_success", bSuccess);
                    ce.setValue("cause", cause);
                    // net_type reports the source technology; the target is reflected only through
                    // to_wifi.
                    ce.setValue("net_type", ratToString(srcTech));
                    ce.setValue("unique_id", csi.getCallingUuid());
                    ce.setValue("duration", duration / 1000);
                    ce.setValue("ims_register", mImsRegistered);
                    ce.setValue("wifi_status", isWifiConnected());
                    ce.setValue("roam_stat", mMSimTM.isNetworkRoaming(mSubscription));
                    ce.setValue("sim_slot", mSubscription);
                    ce.setValue("sim_operator", mService.getSimOperator(mSubscription));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                mModemStatsUtils.logEvent(ce);
                mModemStatsUtils.logLocationEvent("VT_HANDOVER", disconnectTime);
            }
        }
    }

    @Override
    public void handleImsRegistrationStateNotification(Intent intent) {
        // IMS registration notifications are handled only by the instance for the active data
        // subscription. The other SIM ignores them.
        if (mSubscription == mService.getActiveDataSubscription()) {
            super.handleImsRegistrationStateNotification(intent);
        }
    }

    @Override
    public void handleTimeOnImsRegisterCheck(Intent intent) {
        // The IMS registration timer check is handled only on the data subscription, matching the
        // notification handling above.
        if (mSubscription == mService.getActiveDataSubscription()) {
            super.handleTimeOnImsRegisterCheck(intent);
        }
    }

    @Override
    protected boolean isMatchVZWOperator() {
        // Matches against the network operator of this subscription, not the device default.
        return VZWOperatorParser.isMatch(mMSimTM.getNetworkOperator(mSubscription));
    }

    @Override
    public void register() {
        // Subscribes to the four callbacks this class overrides, for mSubscription through the
        // multi-SIM manager.
        mMSimTM.listen(this, PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void unregister() {
        // LISTEN_NONE removes every subscription for this listener, so no callbacks arrive until
        // register is called again.
        mMSimTM.listen(this, PhoneStateListener.LISTEN_NONE);
    }
}
