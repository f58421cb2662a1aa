package com.motorola.bach.modemstats;

import android.content.Context;
import com.motorola.android.wifi.WifiManager;

public class WifiStatUtils {

    public static void setDetailedDriverLogging(Context mContext, boolean enableDetailedLogging, boolean dumpDxe) {
        WifiManager mWifiManager = WifiManager.from(mContext);
        int loggingValue = enableDetailedLogging?8:2;
        mWifiManager.setDriverLoggingParams(5, loggingValue);
        mWifiManager.setDriverLoggingParams(6, loggingValue);
        mWifiManager.setDriverLoggingParams(7, loggingValue);
        if (dumpDxe) {
            mWifiManager.dumpDriverDxeSnapShot();
        }
    }
}
