/*
 * Models a data stall where the mobile data link is lost, carrying the modem's failure cause. An
 * alarm started in onStart can file a Bug2Go report while the stall is still running. onStop files
 * a report and logs a checkin event only if the stall passes isValidDataStall and has lasted past
 * each configured timer. A stall that passes the validity check can still be rejected: failure
 * causes tied to an unauthenticated account mark it invalid. Whether it is critical depends on how
 * long the modem saw it and on a table of non-critical causes.
 */
package com.motorola.bach.modemstats;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class DataStallNoLink extends DataStallBase {

    private static final String TAG = "DataStallNoLink";

    /*
     * Data call failure causes that are considered to be non-critical data stalls.
     */
    private static String[][] mNonCriticalCause = {
            { "13", "QMI_WDS_VERBOSE_CE_EHRPD_VSNCP_3GPP2I_RESOURCE_UNAVAIL" },
            { "26", "QMI_WDS_VERBOSE_CE_INSUFFICIENT_RESOURCES" },
            { "33", "QMI_WDS_VERBOSE_CE_OPTION_UNSUBSCRIBED" },
            { "34", "QMI_WDS_VERBOSE_CE_OPTION_TEMP_OOO" },
            { "66", "QMI_WDS_VERBOSE_CE_MIP_FA_ERR_INSUFFICIENT_RESOURCES" },
            { "130", "QMI_WDS_VERBOSE_CE_MIP_HA_ERR_INSUFFICIENT_RESOURCES" },
            { "507", "QMI_WDS_VERBOSE_CE_MAX_ACCESS_PROBE" },
            { "1003", "QMI_WDS_VERBOSE_CE_NO_GPRS_CONTEXT" },
            { "1004", "QMI_WDS_VERBOSE_CE_ILLEGAL_MS" },
            { "1508", "CM_CALL_END_CM_COLLOC_ACQ_FAIL" },
            { "2002", "QMI_WDS_VERBOSE_CE_FADE" },
            { "2005", "QMI_WDS_VERBOSE_CE_ACC_FAIL" },
            { "65535", "DATA_ABORT" },
    };

    /**
     * Field initializers run after the super constructor, so this is a snapshot of the service's
     * LTE state when the stall was created, not a live value.
     */
    boolean mLteCamped = mService.mLteCamped;
    /**
     * Once set by checkAccountValidation, nothing in this class clears it, so later reports can
     * only make the stall invalid, never valid again.
     */
    boolean mDataAuthFailed = false;

    public DataStallNoLink(ModemStatsService service, String cause, String causeString) {
        super(service, cause, causeString);

        // mNetworkType is presumably set by the base constructor, so the first cause is checked
        // with the network type current at creation.
        checkAccountValidation(causeString, mNetworkType);

        mHaveBug2goReportTimer = mService.getResources().getInteger(
                R.integer.data_stall_have_bug2go_timer);
        mTriggerBug2goTimer = mService.getResources().getInteger(
                R.integer.data_stall_trigger_bug2go_timer);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG)
            Log.v(TAG, "onStart, start alarm for Bug2Go report.");
        startAlarm();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isValidDataStall()) {
            // Reporting needs the stall to have lasted at least the Bug2Go timer and no earlier
            // report. The checkin event has its own, separate duration threshold.
            if (mDuration >= mHaveBug2goReportTimer && !mBug2goWasReported) {
                triggerBug2go();
            }
            if (mDuration >= mRecordCheckinEventTimer) {
                logCheckinEvent();
            }
        } else {
            if (DEBUG)
                Log.v(TAG, "Invalid DataStall. Do not report anything");
        }
        if (DEBUG) {
            Log.d(TAG, "Data stall end: " + toString());
        }
    }

    @Override
    public boolean onDataConnected(int type) {
        // Only a mobile connection ends a lost-link stall. Other connection types go to the base
        // class.
        if (type == ConnectivityManager.TYPE_MOBILE) {
            if (DEBUG)
                Log.v(TAG, "stopDataStall for Mobile data is connected");
            onStop();
            return true;
        }
        return super.onDataConnected(type);
    }

    @Override
    public boolean onDataStallNotification(Intent intent) {
        boolean status = intent.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false);
        boolean handled = false;
        if (!status) {
            onStop();
            return true;
        } else {
            handled = super.onDataStallNotification(intent);
        }
        return handled;
    }

    private void triggerBug2go() {
        if (isValidDataStall()) {
            // Skip the report for a modem panic while mobile data is connected.
            if (!isMobileDataConnected() || !"ModemPanic".equalsIgnoreCase(mType))
                addToDropbox("DATA_STALL");
        }
    }

    @Override
    public void handleAlarm(Intent intent) {
        // A null intent means the alarm was already handled or cancelled, so a late delivery does
        // nothing.
        if (mAlarmIntent != null) {
            mAlarmIntent = null;
            if (DEBUG)
                Log.v(TAG, "handleAlarm, add to dropbox");
            triggerBug2go();
            // When the trigger timer is at least 1800, the reported flag is cleared so that onStop
            // may file a second report for the same stall.
            if (mTriggerBug2goTimer >= 1800) {
                mBug2goWasReported = false;
            }
        }
    }

    @Override
    public void nextDataStallReported(String causeString, int networkType) {
        checkAccountValidation(causeString, networkType);
    }

    public void checkAccountValidation(String causeString, int networkType) {
        // Only these cause and network pairs count as an authentication failure: "2" on eHRPD, or
        // "32" on any EVDO revision. For example, "32" on LTE leaves the flag unchanged.
        if (("2".equals(causeString) && networkType == TelephonyManager.NETWORK_TYPE_EHRPD)
                || ("32".equals(causeString) && networkType == TelephonyManager.NETWORK_TYPE_EVDO_0)
                || ("32".equals(causeString) && networkType == TelephonyManager.NETWORK_TYPE_EVDO_A)
                || ("32".equals(causeString) && networkType == TelephonyManager.NETWORK_TYPE_EVDO_B)) {
            if (DEBUG)
                Log.v(TAG, "Invalid - UE should have invalid accout based on the error cause: "
                        + causeString + ", networkType: " + networkType);
            mDataAuthFailed = true;
        }
    }

    boolean isValidDataStall() {
        boolean status = true;
        // The service's force flag skips all checks and makes every stall valid.
        if (!mService.mDataStallForce) {
            // Checks run in order, so an LTE camp makes the stall valid even if mDataAuthFailed is
            // set. An unprovisioned phone is invalid regardless of either.
            if (!mService.isPhoneProvisioned()) {
                if (DEBUG)
                    Log.d(TAG, "Invalid Data stall - Accout/SIM card hasn't provisioned yet");
                status = false;
            }
            else if (mLteCamped) {
                if (DEBUG)
                    Log.d(TAG, "Valid Data stall - UE was able to camp on LTE");
            }
            else if (mDataAuthFailed) {
                if (DEBUG)
                    Log.d(TAG, "Invalid Data stall - should be from disconnected unit");
                status = false;
            }
        }

        return status;
    }

    @Override
    public boolean isCritical() {
        long duration = getModemPerceivedDuration();

        boolean isCriticalStall = false;
        // A stall is critical only after lasting at least mIsCriticalStallTimer of modem-perceived
        // time. For example, a long stall with cause "26" is still non-critical because that code
        // is in the table, while an empty cause stays critical.
        if (duration >= mIsCriticalStallTimer) {
            isCriticalStall = true;
            if (!TextUtils.isEmpty(mCause)) {
                for (int i = 0; i < mNonCriticalCause.length; i++) {
                    if (this.mCause.equalsIgnoreCase(mNonCriticalCause[i][0])) {
                        isCriticalStall = false;
                        if (DEBUG)
                            Log.d(TAG, "This is a non-critical cause: " + this.mCause + ", "
                                    + mNonCriticalCause[i][1]);
                        break;
                    }
                }
            }
        }

        return isCriticalStall;
    }

    @Override
    public String getType() {
        return "LinkLost";
    }
}
