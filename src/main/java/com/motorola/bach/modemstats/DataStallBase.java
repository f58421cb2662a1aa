/*
 * Records one data stall episode: the constructor snapshots radio, roaming, call and display state
 * at the moment the stall begins, and the on* callbacks track windows while data was out of
 * service, signal was at or below -106, or data was unavailable because of a voice call. Each
 * closed window is kept as a MyDuration in elapsed-realtime milliseconds. When the stall is
 * reported, getModemPerceivedDuration sorts and merges those windows and subtracts their total
 * from the stall length. addToDropbox writes one text entry per stall, and logCheckinEvent builds
 * two checkin events, one for mUtils.logEvent and one for AdamUtils.publish. Subclasses override
 * the no-op hooks and may set mTriggerBug2goTimer so that startAlarm arms a broadcast alarm, which
 * onStop cancels.
 */
package com.motorola.bach.modemstats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.MSimTelephonyManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.motorola.adam.AdamUtils;
import com.motorola.android.provider.CheckinEvent;

import java.util.ArrayList;
import java.util.List;

public abstract class DataStallBase {
    static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Static, so every instance shares it and each new stall overwrites it;
     * getCurrentDataStallType reads the service's current stall instance through it.
     */
    static ModemStatsService mService;
    ConnectivityManager mCM;
    ModemStatsUtils mUtils;

    String mType;
    String mCause;
    String mCauseString;
    int mRssi;
    int mEcio;
    int mNetworkType;
    int mSinr;
    /**
     * mStart is elapsed realtime in milliseconds and mTime is wall-clock milliseconds, both
     * captured together; their difference converts elapsed stamps to wall time in
     * MyDuration.toString.
     */
    long mStart;
    long mTime;

    /**
     * Stall length in whole seconds, set by onStop and recomputed just before each report.
     */
    long mDuration;
    PendingIntent mAlarmIntent = null;

    boolean mRoaming = false;
    boolean mMultiRab = false;
    boolean mDisplayOn = true;
    int mSubscription = 0;
    boolean mBug2goWasReported;

    /**
     * Each tracking start field uses 0 to mean no open window, and an elapsed-realtime stamp
     * otherwise.
     */
    int mDataServiceState;
    long mOutOfServiceStart;
    List<MyDuration> mOutOfServiceDurations;
    int mSignalStrength;
    long mLowSignalStrengthStart;
    boolean mDataUnavailableForVoice;
    long mDataUnavailableForVoiceStart;

    int mRecordCheckinEventTimer;
    int mHaveBug2goReportTimer;
    int mTriggerBug2goTimer;
    int mIsCriticalStallTimer;

    protected DataStallBase(ModemStatsService service, final String type, final String cause) {
        mService = service;
        mUtils = ModemStatsUtils.getInstance(mService);

        mTime = System.currentTimeMillis();
        mStart = SystemClock.elapsedRealtime();
        mType = type;
        mCause = cause;
        mCauseString = mService.mOemCauseString;
        mSubscription = mService.getActiveDataSubscription();

        mCM = (ConnectivityManager)mService.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Roaming and call state are read for mSubscription, so the active data subscription must
        // be set before these calls.
        mRoaming = isNetworkRoaming();
        mMultiRab = getCallState() != TelephonyManager.CALL_STATE_IDLE;

        // For these three stall types the network type comes from the service's mOemHookNW field;
        // every other type queries the telephony manager now.
        if ("PDN Establishment Failure".equalsIgnoreCase(type) ||
                "NW Release".equalsIgnoreCase(type) ||
                "Modem Internal Release".equalsIgnoreCase(type)) {
            mNetworkType = mService.mOemHookNW;
        } else {
            mNetworkType = getNetworkType();
        }
        mRssi = mService.mRssi;
        mEcio = mService.mEcio;
        mSinr = mService.getSINR();
        mDisplayOn = mService.mDisplayOn;

        mDataServiceState = mService.mDataServiceState;
        mOutOfServiceDurations = new ArrayList<MyDuration>();
        mOutOfServiceDurations.clear();
        mOutOfServiceStart = 0;
        // A stall that begins out of service or with weak signal opens its window at mStart, so
        // that time is later excluded from the modem-perceived duration.
        if (mDataServiceState != ServiceState.STATE_IN_SERVICE) {
            mOutOfServiceStart = mStart;
        }

        mSignalStrength = mRssi;
        mLowSignalStrengthStart = 0;
        if (mSignalStrength <= -106) {
            mLowSignalStrengthStart = mStart;
        }

        mDataUnavailableForVoice = false;
        mDataUnavailableForVoiceStart = 0;

        // Both timers come from resources, while both bug2go timers start at 0, which keeps
        // startAlarm a no-op unless a subclass sets mTriggerBug2goTimer.
        mRecordCheckinEventTimer = mService.getResources().getInteger(
                R.integer.data_stall_record_checkin_event_timer);
        mIsCriticalStallTimer = mService.getResources().getInteger(
                R.integer.data_stall_is_critical_timer);
        mHaveBug2goReportTimer = 0;
        mTriggerBug2goTimer = 0;
        mBug2goWasReported = false;
    }

    public void onStart() {
    }

    /**
     * Closes every window still open at the same end stamp, so the stall's final seconds are
     * counted in each cause. The alarm is then cancelled.
     */
    public void onStop() {
        long end = SystemClock.elapsedRealtime();
        mDuration = (end - mStart) / 1000;

        if (mDataUnavailableForVoiceStart > 0) {
            mOutOfServiceDurations.add(new MyDuration(mDataUnavailableForVoiceStart,
                        end,
                        "VoiceCall"));
            mDataUnavailableForVoiceStart = 0;
        }

        if (mLowSignalStrengthStart > 0) {
            mOutOfServiceDurations.add(new MyDuration(mLowSignalStrengthStart,
                        end,
                        "LowSignalStrength"));
            mLowSignalStrengthStart = 0;
        }

        if (mOutOfServiceStart > 0) {
            mOutOfServiceDurations.add(new MyDuration(mOutOfServiceStart,
                        end,
                        "OutOfService"));
            mOutOfServiceStart = 0;
        }

        cancelAlarm();
    }

    /**
     * Only a Wi-Fi or Ethernet connection ends the stall here, and true tells the caller it was
     * stopped; any other type returns false and leaves the stall running.
     */
    public boolean onDataConnected(int type) {
        if (type != ConnectivityManager.TYPE_WIFI &&
                type != ConnectivityManager.TYPE_ETHERNET)
            return false;

        if (DEBUG) Log.v(DataStallBase.class.getSimpleName(),
                "stopDataStall for Wifi/Ethernet is connected");
        onStop();
        return true;
    }

    public boolean onDataStallNotification(Intent intent) {
        return false;
    }
    public void nextDataStallReported(String type, int netType) {
    }

    public void handleAlarm(Intent intent) {
    }

    public boolean isCritical() {
        return false;
    }

    public String getType() {
        return "NA";
    }

    /**
     * Returns "NA" when no service has been seen yet or the service holds no current stall;
     * otherwise the subclass's getType decides.
     */
    public static String getCurrentDataStallType() {
        DataStallBase tmp = null;
        if (mService != null) {
            tmp = mService.mDataStallInstance;
        }
        if (tmp == null) {
            return "NA";
        }
        return tmp.getType();
    }

    /**
     * Acts only on a change of the flag. A true value opens a window if none is open, and false
     * closes an open window into mOutOfServiceDurations. Repeated identical calls do nothing.
     */
    public void onDataUnavailableForVoiceCall(boolean unavailForVoice) {
        if (mDataUnavailableForVoice != unavailForVoice) {
            mDataUnavailableForVoice = unavailForVoice;
            if (!mDataUnavailableForVoice) {
                if (mDataUnavailableForVoiceStart > 0) {
                    long end = SystemClock.elapsedRealtime();
                    long duration = (end - mDataUnavailableForVoiceStart) / 1000L;
                    if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "DataUnavailableForVoice end: " + getTimeString(-1) + ", duration: " + duration);
                    mOutOfServiceDurations.add(new MyDuration(mDataUnavailableForVoiceStart, end, "VoiceCall"));
                    mDataUnavailableForVoiceStart = 0;
                }
            } else {
                if (mDataUnavailableForVoiceStart == 0) {
                    mDataUnavailableForVoiceStart = SystemClock.elapsedRealtime();
                    if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "DataUnavailableForVoice begin: " + getTimeString(-1));
                }
            }
        }
    }

    /**
     * Only a crossing of the -106 threshold opens or closes a window; moves on the same side just
     * store the new value. Example: going from -110 to -100 closes the low-signal window, and
     * going from -100 to -108 opens one.
     */
    public void onSignalStrengthChanged(int signalStrength) {
        if ((mSignalStrength <= -106) &&
                (signalStrength <= -106)) {
            //no signal status change, so return
            mSignalStrength = signalStrength;
            return;
        }

        if ((mSignalStrength > -106) &&
                (signalStrength > -106)) {
            //no signal status change, so return
            mSignalStrength = signalStrength;
            return;
        }

        mSignalStrength = signalStrength;
        if (mSignalStrength <= -106) {
            if (mLowSignalStrengthStart == 0) {
                mLowSignalStrengthStart = SystemClock.elapsedRealtime();
                if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "LowSignalStrength begin: " + getTimeString(-1) + ", signalStrength: " + mSignalStrength);
            }
        } else {
            if (mLowSignalStrengthStart > 0) {
                long end = SystemClock.elapsedRealtime();
                long duration = (end - mLowSignalStrengthStart) / 1000L;
                if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "LowSignalStrength end: " + getTimeString(-1) + ", duration: " + duration + ", signalStrength: " + mSignalStrength);
                mOutOfServiceDurations.add(new MyDuration(mLowSignalStrengthStart, end, "LowSignalStrength"));
                mLowSignalStrengthStart = 0;
            }
        }
    }

    /**
     * Any state other than STATE_IN_SERVICE opens an out-of-service window. Returning to
     * STATE_IN_SERVICE closes it, and a change between two non-service states keeps the original
     * start.
     */
    public void onServiceStateChanged(int state, int networkType) {
        if (mDataServiceState != state) {
            mDataServiceState = state;
            if (mDataServiceState == ServiceState.STATE_IN_SERVICE) {
                if (mOutOfServiceStart > 0) {
                    long end = SystemClock.elapsedRealtime();
                    long duration = (end - mOutOfServiceStart) / 1000L;
                    if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "OutOfService end: " + getTimeString(-1) + ", duration: " + duration);
                    mOutOfServiceDurations.add(new MyDuration(mOutOfServiceStart, end, "OutOfService"));
                    mOutOfServiceStart = 0;
                }
            } else {
                if (mOutOfServiceStart == 0) {
                    mOutOfServiceStart = SystemClock.elapsedRealtime();
                    if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "OutOfService begin: " + getTimeString(-1));
                }
            }
        }
    }

    /**
     * The timer is in seconds. With a timer of 30, the alarm fires 30000 ms later on the elapsed
     * clock. ELAPSED_REALTIME does not wake the device. Request code 0 with FLAG_UPDATE_CURRENT
     * reuses the same PendingIntent for this action on every call.
     */
    void startAlarm() {
        if (mTriggerBug2goTimer > 0) {
            AlarmManager am = (AlarmManager)(mService.getSystemService(Context.ALARM_SERVICE));
            if (am != null) {
                Intent itn = new Intent("com.motorola.bach.modemstats.data-stall-non-fw");
                mAlarmIntent = PendingIntent.getBroadcast(mService, 0, itn, PendingIntent.FLAG_UPDATE_CURRENT);
                am.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + (mTriggerBug2goTimer * 1000),
                        mAlarmIntent);
            }
        }
    }

    /**
     * Does nothing unless startAlarm stored an intent, and clears it afterwards, so a second call
     * is harmless.
     */
    void cancelAlarm() {
        if (mAlarmIntent != null) {
            if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "cancelAlarm");
            AlarmManager am = (AlarmManager)(mService.getSystemService(Context.ALARM_SERVICE));
            am.cancel(mAlarmIntent);
            mAlarmIntent = null;
        }
    }

    /**
     * Inner class, so toString can use the outer stall's mTime and mStart. Start and end are
     * elapsed-realtime milliseconds.
     */
    class MyDuration {
        long mStartTime;
        long mEndTime;
        String mCause;

        MyDuration(long start, long end, String cause) {
            mStartTime = start;
            mEndTime = end;
            mCause = cause;
        }

        /**
         * A window that was merged away has its end set to its start, so it reads as invalid from
         * then on.
         */
        public boolean isValid() {
            return (mEndTime - mStartTime > 0);
        }

        public long getDuration() {
            return ((mEndTime - mStartTime) / 1000);
        }

        /**
         * Exchanges all three fields only when this window starts later than o. Calling it on each
         * later element leaves the earliest-starting window in this position.
         */
        public void swap(MyDuration o) {
            if (mStartTime > o.mStartTime) {
                long _tmpStart = mStartTime;
                long _tmpEnd = mEndTime;
                String _tmpCause = mCause;

                mStartTime = o.mStartTime;
                mEndTime = o.mEndTime;
                mCause = o.mCause;

                o.mStartTime = _tmpStart;
                o.mEndTime = _tmpEnd;
                o.mCause = _tmpCause;
            }
        }

        /**
         * Requires o to start no earlier than this window, which the sort pass guarantees. If o
         * starts before this window ends, this window absorbs it, extending the end and appending
         * o's cause only when o ends later. o is then emptied and marked "Merged". Example:
         * [10s,30s] with [20s,50s] becomes [10s,50s].
         */
        public void merge(MyDuration o) {
            if( o.mStartTime <= mEndTime) {
                if (o.mEndTime > mEndTime) {
                    mEndTime = o.mEndTime;
                    mCause += ", ";
                    mCause += o.mCause;
                }

                o.mEndTime = o.mStartTime;
                o.mCause = "Merged";
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(256);

            sb.append("Duration {" + mCause + "}");
            // Adding mTime - mStart turns an elapsed stamp into wall-clock milliseconds for
            // display.
            sb.append("\nStart: " + mStartTime + "(" + getTimeString(mStartTime + mTime - mStart) + ")");
            sb.append("\nEnd: " + mEndTime + "(" + getTimeString(mEndTime + mTime - mStart) + ")");
            sb.append("\nDuration: " + getDuration());

            return sb.toString();
        }
    }

    /**
     * First a selection-style pass orders the windows by start time. Next, each valid window
     * merges every later overlapping one, so overlapping causes count once. Finally the valid
     * lengths in whole seconds are summed and subtracted from mDuration. Example: windows at 10-30
     * s and 20-50 s merge into 40 s, so with mDuration 100 the result is 60. The list is modified
     * in place, but a repeat call gives the same total because the surviving windows no longer
     * overlap.
     */
    long getModemPerceivedDuration() {
        final int count = mOutOfServiceDurations.size();
        int i = 0;
        int j = 0;

        for (i = 0; i < count; i++) {
            MyDuration iDuration = mOutOfServiceDurations.get(i);
            for (j = i + 1; j < count; j++) {
                MyDuration jDuration = mOutOfServiceDurations.get(j);

                iDuration.swap(jDuration);
            }
        }

        for (i = 0; i < count; i++) {
            MyDuration iDuration = mOutOfServiceDurations.get(i);
            if (iDuration.isValid()) {
                for (j = i + 1; j < count; j++) {
                    MyDuration jDuration = mOutOfServiceDurations.get(j);
                    iDuration.merge(jDuration);
                }
            }
        }

        long total = 0;
        for (i = 0; i < count; i++) {
            MyDuration iDuration = mOutOfServiceDurations.get(i);

            if (iDuration.isValid()) {
                if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "This duration is not counted in Modem, " + iDuration);
                total += iDuration.getDuration();
            }
        }

        // mDuration must be current before this call; each caller recomputes it first.
        return (mDuration - total);
    }

    /**
     * Runs at most once per stall because of mBug2goWasReported. Later calls with any tag are
     * ignored.
     */
    void addToDropbox(String tag) {
        if (!mBug2goWasReported) {
            mBug2goWasReported = true;
            String msg;
            String type = convertStallTypeToNewType();
            //log location events
            mUtils.logLocationEvent(
                    "DATA_STALL", mTime);

            //calculate the duration just before putting it down to drop_box
            mDuration = (SystemClock.elapsedRealtime() - mStart) / 1000L;
            // The entry carries the mapped cause, the raw cause and OEM cause string (or
            // "unspecified" when empty), both durations and the critical flag.
            StringBuilder sb = new StringBuilder(512);
            sb.append("Time: " + mTime + "(" + getTimeString(mTime) + ")");
            sb.append(", cause: " + type);
            sb.append(", cause_info: " + (TextUtils.isEmpty(mCause) ? "unspecified" : mCause));
            sb.append(", cause_info_string: " + (TextUtils.isEmpty(mCauseString) ? "unspecified" : mCauseString));
            sb.append(", duration: " + mDuration);
            sb.append(", modem_perceived_duration: " + getModemPerceivedDuration());
            sb.append(", critical_stall: " + (isCritical() ? "yes" : "no"));
            msg = sb.toString();

            mUtils.addToDropbox(tag, msg, false);
        }
    }

    /**
     * Builds two events with the same fields. The first goes to mUtils.logEvent. The second also
     * carries a cell id and goes to AdamUtils.publish.
     */
    void logCheckinEvent() {
        if (DEBUG) Log.v(DataStallBase.class.getSimpleName(), "logCheckinEvent");

        CheckinEvent ce = null;

        //calculate the duration just before putting it down to checkin
        mDuration = (SystemClock.elapsedRealtime() - mStart) / 1000L;
        String type = convertStallTypeToNewType();
        try {
            ce = new CheckinEvent(
                    "CALL_PERF_STATS",
                    "DATA_STALL", "2.2", mTime);

            ce.setValue("roam_stat", mRoaming ? "yes" : "no");
            ce.setValue("net_type", ModemStatsService.ratToString(mNetworkType));
            ce.setValue("rssi", mRssi);
            ce.setValue("ecio", mEcio);
            ce.setValue("multi_rab", mMultiRab ? "yes" : "no");
            ce.setValue("cause", type);
            ce.setValue("cause_info", TextUtils.isEmpty(mCause) ? "unspecified" : mCause);
            ce.setValue("cause_info_string", TextUtils.isEmpty(mCauseString) ? "unspecified" : mCauseString);
            ce.setValue("duration", mDuration);
            ce.setValue("sinr", mSinr);
            // Display-on is sticky: it reports yes if the display was on at the stall's start or
            // is on now. The second event below reuses this updated value.
            if (mDisplayOn || mService.mDisplayOn) {
                mDisplayOn = true;
            }
            ce.setValue("display_on", mDisplayOn ? "yes" : "no");
            ce.setValue("critical_stall", isCritical() ? "yes" : "no");
            ce.setValue("modem_perceived_duration", getModemPerceivedDuration());

            // Slot and SIM operator are added only on multi-SIM devices.
            if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
                ce.setValue("sim_slot", mSubscription);
                ce.setValue("sim_operator", mService.getSimOperator(mSubscription));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mUtils.logEvent(ce);

        //Adam
        try {
            ce = new CheckinEvent(
                    "CALL_PERF_STATS",
                    "DATA_STALL", "2.2", mTime);

            ce.setValue("roam_stat", mRoaming ? "yes" : "no");
            ce.setValue("net_type", ModemStatsService.ratToString(mNetworkType));
            ce.setValue("rssi", mRssi);
            ce.setValue("ecio", mEcio);
            ce.setValue("multi_rab", mMultiRab ? "yes" : "no");
            ce.setValue("cause", type);
            ce.setValue("cause_info", TextUtils.isEmpty(mCause) ? "unspecified" : mCause);
            ce.setValue("cause_info_string", TextUtils.isEmpty(mCauseString) ? "unspecified" : mCauseString);
            ce.setValue("duration", mDuration);
            ce.setValue("sinr", mSinr);
            ce.setValue("display_on", mDisplayOn ? "yes" : "no");
            ce.setValue("critical_stall", isCritical() ? "yes" : "no");
            ce.setValue("modem_perceived_duration", getModemPerceivedDuration());

            if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
                ce.setValue("sim_slot", mSubscription);
                ce.setValue("sim_operator", mService.getSimOperator(mSubscription));
            }

            // A GSM location supplies its cell id and a CDMA location its base station id; any
            // other location type or null adds no cell_id.
            TelephonyManager phone = (TelephonyManager)mService.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cl = phone.getCellLocation();
            if(cl != null) {
                if(cl instanceof GsmCellLocation) {
                    ce.setValue("cell_id", ((GsmCellLocation)cl).getCid());
                }
                else if(cl instanceof CdmaCellLocation) {
                    ce.setValue("cell_id", ((CdmaCellLocation)cl).getBaseStationId());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AdamUtils.publish(ce, mService);
    }

    /**
     * Prints the original type string rather than the mapped cause, and both the mapped and
     * framework names of the network type.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(512);

        sb.append("DataStall { ");
        sb.append("\nStart: " + mStart);
        sb.append("\nTime: " + mTime + "(" + getTimeString(mTime) + ")");
        sb.append("\nduration: " + mDuration);
        sb.append("\ncause: " + mType);
        sb.append("\ncause_info: " + (TextUtils.isEmpty(mCause) ? "unspecified" : mCause));
        sb.append("\ncause_info_string: " + (TextUtils.isEmpty(mCauseString) ? "unspecified" : mCauseString));
        sb.append("\nroam_stat: " + (mRoaming ? "yes" : "no"));
        sb.append("\nnet_type: " + ModemStatsService.ratToString(mNetworkType));
        sb.append("\nNetworkType: " + TelephonyManager.getNetworkTypeName(mNetworkType));
        sb.append("\nrssi: " + mRssi);
        sb.append("\necio: " + mEcio);
        sb.append("\nmulti_rab: " + (mMultiRab ? "yes" : "no"));
        sb.append("\nsinr: " + mSinr);
        sb.append("\ndisplay_on: " + (mDisplayOn ? "yes" : "no"));
        sb.append(" }");

        return sb.toString();
    }

    /**
     * A value of 0 or less means "now". The result is month-day time plus milliseconds; t ending
     * in 123 ms gives a ".123" suffix.
     */
    private String getTimeString(long t) {
        if (t <= 0) {
            t = System.currentTimeMillis();
        }
        Time time = new Time();
        time.set(t);
        return String.format("%s.%03d", time.format("%m-%d %H:%M:%S"), (t % 1000));
    }

    /**
     * True only when the active network is mobile and connected. No active network, or a Wi-Fi
     * one, gives false.
     */
    boolean isMobileDataConnected() {
        NetworkInfo info = mCM.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.isConnected();
        }

        return false;
    }

    /**
     * "UE Release" maps to PS_RECOVERY and "PDN Establishment Failure" to PS_SETUP_FAIL, ignoring
     * case; every other type, including null, maps to PS_DROP.
     */
    private String convertStallTypeToNewType() {
        String type;
        if ("UE Release".equalsIgnoreCase(mType)) {
            type = "PS_RECOVERY";
        }
        else if ("PDN Establishment Failure".equalsIgnoreCase(mType)) {
            type = "PS_SETUP_FAIL";
        }
        else {
            type = "PS_DROP";
        }
        return type;
    }

    /**
     * On multi-SIM devices the query is made for mSubscription; otherwise it goes to the default
     * telephony manager.
     */
    private boolean isNetworkRoaming() {
        boolean bRoaming;
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            MSimTelephonyManager tm = MSimTelephonyManager.getDefault();
            bRoaming = tm.isNetworkRoaming(mSubscription);
        } else {
            TelephonyManager tm = (TelephonyManager)mService.getSystemService(Context.TELEPHONY_SERVICE);
            bRoaming = tm.isNetworkRoaming();
        }
        return bRoaming;
    }

    /**
     * Uses the same multi-SIM selection as isNetworkRoaming; the constructor treats any state
     * other than CALL_STATE_IDLE as multi-RAB.
     */
    private int getCallState() {
        int state;
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            MSimTelephonyManager tm = MSimTelephonyManager.getDefault();
            state = tm.getCallState(mSubscription);
        } else {
            TelephonyManager tm = (TelephonyManager)mService.getSystemService(Context.TELEPHONY_SERVICE);
            state = tm.getCallState();
        }
        return state;
    }

    /**
     * Uses the same multi-SIM selection; the constructor calls it only for stall types that do not
     * take the network type from mOemHookNW.
     */
    private int getNetworkType() {
        int type;
        if (MSimTelephonyManager.getDefault().isMultiSimEnabled()) {
            MSimTelephonyManager tm = MSimTelephonyManager.getDefault();
            type = tm.getNetworkType(mSubscription);
        } else {
            TelephonyManager tm = (TelephonyManager)mService.getSystemService(Context.TELEPHONY_SERVICE);
            type = tm.getNetworkType();
        }
        return type;
    }
}
