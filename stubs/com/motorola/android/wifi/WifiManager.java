/*
 * Plain stand-in for the phone maker's Wi-Fi driver logging calls (not part of Android 15): it
 * logs the driver log levels and the DXE snapshot that it is asked for.
 */
package com.motorola.android.wifi;

import android.content.Context;
import android.util.Log;

public class WifiManager {
    public static final String TAG = "WifiDriverStandIn";
    private static final WifiManager sInstance = new WifiManager();

    public static WifiManager from(Context context) {
        return sInstance;
    }

    public void setDriverLoggingParams(int module, int level) {
        Log.i(TAG, "setDriverLoggingParams " + module + " " + level);
    }

    public void dumpDriverDxeSnapShot() {
        Log.i(TAG, "dumpDriverDxeSnapShot");
    }
}
