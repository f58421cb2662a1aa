/*
 * Sets driver logging parameters 5, 6 and 7 to 8 when detailed logging is requested or 2
 * otherwise, and optionally dumps a driver DXE snapshot.
 */
package com.motorola.bach.modemstats;

import android.content.Context;
import com.motorola.android.wifi.WifiManager;

public class WifiStatUtils {

    public static void setDetailedDriverLogging(Context context, boolean enableDetailedLogging, boolean dumpDxe) {
        WifiManager wifiManager = WifiManager.from(context);
        int loggingValue = enableDetailedLogging?8:2;
        wifiManager.setDriverLoggingParams(5, loggingValue);
        wifiManager.setDriverLoggingParams(6, loggingValue);
        wifiManager.setDriverLoggingParams(7, loggingValue);
        if (dumpDxe) {
            // The snapshot is taken after the logging levels are set.
            wifiManager.dumpDriverDxeSnapShot();
        }
    }
}
