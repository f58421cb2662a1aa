/*
 * Models a data stall that the framework reports with the fixed cause "UE Release". The
 * constructor records whether the stall is on the default mobile link, and that choice shapes the
 * rest of the class. Off the default link, the cause string gets the connected mobile link types
 * appended and data-connected events are ignored. Every stop files a dropbox report unless a
 * Bug2Go report was already made, then logs a checkin event. The stall is always treated as
 * critical.
 */
package com.motorola.bach.modemstats;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

public class DataStallFwInitiated extends DataStallBase {

    private static final String TAG = "DataStallFwInitiated";

    /**
     * Set once in the constructor and read by onDataConnected; it decides whether link recovery
     * can end this stall through the base class.
     */
    private boolean mOnDefaultLink = true;

    public DataStallFwInitiated(ModemStatsService service) {
        super(service, "UE Release", "fwInitiated");

        // Check if reported on default mobile link
        mCauseString = "default";
        mOnDefaultLink = isReportedOnDefaultLink();
        if (!mOnDefaultLink) {
            mCauseString = "nonDefault";
            String types = getAllMobileLinkTypes();
            if (!TextUtils.isEmpty(types)) {
                // The separator is added only when at least one connected mobile type was found,
                // giving for example "nonDefault: a, b" rather than a trailing colon.
                mCauseString += ": ";
                mCauseString += types;
            }
            Log.i(TAG, "DataStall is reported on non-default mobile link, " + mCauseString);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A dropbox entry is filed here only if none was made earlier, so one stall produces at
        // most one such report from this path, while the checkin event below is logged on every
        // stop.
        if (!mBug2goWasReported) {
            if (DEBUG) Log.d(TAG, "onStop, addToDropbox.");
            addToDropbox("DATA_STALL_WITH_PING_FAILURE");
        }

        logCheckinEvent();
        if (DEBUG) Log.d(TAG, "onStop, logCheckinEvent: " + toString());
    }

    @Override
    public boolean onDataConnected(int type) {
        // On a non-default link, a data connection says nothing about this stall, so the event is
        // declined and the stall keeps running.
        if (!mOnDefaultLink) {
            return false;
        }
        return super.onDataConnected(type);
    }

    @Override
    public boolean onDataStallNotification(Intent intent) {
        boolean status = intent.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false);
        boolean handled = false;
        // A false or missing status means the stall has cleared, so it ends here without
        // consulting the base class.
        if (!status) {
            onStop();
            return true;
        } else {
            String recoveryResult = intent.getStringExtra(
                    "com.motorola.internal.intent.extra.DATA_STALL_RECOVERY_RESULT");
            // A non-empty recovery result means recovery was attempted while the stall was active,
            // which is worth a report even before the stall ends.
            if (!TextUtils.isEmpty(recoveryResult)) {
                if (DEBUG) Log.d(TAG, "addToDropbox, recovery result: " + recoveryResult);
                addToDropbox("DATA_STALL_WITH_PING_FAILURE");
            }
            handled = super.onDataStallNotification(intent);
        }
        return handled;
    }

    @Override
    public void handleAlarm(Intent intent) {
        // Clearing the intent is the only action; unlike the no-link stall, no report is filed on
        // the alarm.
        mAlarmIntent = null;
    }

    @Override
    public boolean isCritical() {
        return true; // consider fw initiated data stalls as critical
    }

    @Override
    public String getType() {
        return "FwInitiated";
    }

    /**
     * Returns false only when an active network exists, is connected, and is not TYPE_MOBILE. With
     * no active network it counts as on the default link.
     */
    private boolean isReportedOnDefaultLink() {
        boolean onDefaultLink = true;
        NetworkInfo ni = mCM.getActiveNetworkInfo();
        if (ni != null && ni.isConnected() && ni.getType() != ConnectivityManager.TYPE_MOBILE) {
            onDefaultLink = false;
        }
        return onDefaultLink;
    }

    private String getAllMobileLinkTypes() {
        NetworkInfo[] networks = mCM.getAllNetworkInfo();
        // A null array yields null, which the constructor treats like an empty list.
        if (networks == null)
            return null;

        boolean bFirst = true;
        StringBuilder sbNetTypes = new StringBuilder();
        for (NetworkInfo network : networks) {
            // Only connected networks of a mobile type are listed. Their names are joined with ",
            // " and lowercased, and an empty string results when none match.
            if (!network.isConnected())
                continue;

            if (!ConnectivityManager.isNetworkTypeMobile(network.getType()))
                continue;

            if (!bFirst) {
                sbNetTypes.append(", ");
            }
            sbNetTypes.append(ConnectivityManager.getNetworkTypeName(network.getType()));
            bFirst = false;
        }

        return sbNetTypes.toString().toLowerCase();
    }
}
