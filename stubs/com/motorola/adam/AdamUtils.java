/*
 * Plain stand-in for the phone maker's ADAM analytics uploader (a service not to be had here):
 * it logs the event that it would upload.
 */
package com.motorola.adam;

import android.content.Context;
import android.util.Log;

import com.motorola.android.provider.CheckinEvent;

public final class AdamUtils {
    public static final String TAG = "AdamUtils";

    private AdamUtils() {
    }

    public static void publish(CheckinEvent event, Context context) {
        if (event != null) {
            Log.i(TAG, "upload " + event.getTagName() + " " + event.serializeEvent());
        }
    }
}
