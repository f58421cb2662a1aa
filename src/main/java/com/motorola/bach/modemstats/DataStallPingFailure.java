/*
 * Models a data stall detected by ping failure. The constructor can backdate the stall's start to
 * when the failure was first seen. It ends only on a cleared notification whose cause is
 * "pingFailure". Each stop files a dropbox report unless a Bug2Go report was already made, and
 * always logs a checkin event. The stall is always critical.
 */
package com.motorola.bach.modemstats;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class DataStallPingFailure extends DataStallBase {

    private static final String TAG = "DataStallPingFailure";

    public DataStallPingFailure(ModemStatsService service, long startTime) {
        super(service, "UE Release", "pingFailure");

        // The base class may already have set a cause string; "default" only fills an empty one.
        if (TextUtils.isEmpty(mCauseString)) {
            mCauseString = "default";
        }

        if (startTime > 0) {
            // Move the start back to when the ping failure was first detected.
            long latency = mStart - startTime;
            if (DEBUG) {
                Log.v(TAG, "Ping failure detection takes " + latency / 1000
                        + " seconds.");
            }
            // A zero or negative latency means the given time is not earlier than mStart, so
            // nothing is moved.
            if (latency > 0) {
                mStart = startTime;
                mTime -= latency;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!mBug2goWasReported) {
            if (DEBUG) Log.v(TAG, "onStop, addToDropbox.");
            addToDropbox("DATA_STALL_WITH_PING_FAILURE");
        }

        logCheckinEvent();
        if (DEBUG) Log.d(TAG, "onStop, logCheckinEvent: " + toString());
    }

    @Override
    public boolean onDataConnected(int type) {
        return super.onDataConnected(type);
    }

    @Override
    public boolean onDataStallNotification(Intent intent) {
        boolean status = intent.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false);
        if (!status) {
            String cause = intent.getStringExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE");
            // A cleared status with a different cause ends nothing here and is passed to the base
            // class like any other notification.
            if ("pingFailure".equalsIgnoreCase(cause)) {
                onStop();
                return true;
            }
        } else {
            String recoveryResult = intent.getStringExtra(
                    "com.motorola.internal.intent.extra.DATA_STALL_RECOVERY_RESULT");
            if (!TextUtils.isEmpty(recoveryResult)) {
                if (DEBUG) Log.d(TAG, "addToDropbox, recovery result: " + recoveryResult);
                addToDropbox("DATA_STALL_WITH_PING_FAILURE");
            }
        }
        return super.onDataStallNotification(intent);
    }

    @Override
    public void handleAlarm(Intent intent) {
        // Only the pending alarm intent is cleared; no report is filed from the alarm.
        mAlarmIntent = null;
    }

    @Override
    public boolean isCritical() {
        return true; // consider ping failure data stalls as critical
    }

    @Override
    public String getType() {
        return "PingFailure";
    }
}
