/*
 * Stand-in for the disconnect causes of the platform's Connection (the enum is gone from
 * Android 15). Only the nested enum is used: at run time Android 15's Connection itself wins.
 */
package com.android.internal.telephony;

public abstract class Connection {
    /**
     * This stub lacks causes that the platform enum has, such as NOT_DISCONNECTED and
     * ERROR_UNSPECIFIED.
     */
    public enum DisconnectCause {
        NORMAL, LOCAL, BUSY, CONGESTION, INVALID_NUMBER, LOST_SIGNAL, INCOMING_MISSED,
        INCOMING_REJECTED, NO_ANSWER, NO_USER_RESPONDING, POWER_OFF, OUT_OF_SERVICE,
        NETWORK_UNAVAILABLE, FDN_BLOCKED, CS_RESTRICTED, NORMAL_UNSPECIFIED, CDMA_DROP,
        CDMA_INTERCEPT, CDMA_REORDER, CDMA_SO_REJECT, CDMA_RETRY_ORDER, CDMA_ACCESS_FAILURE,
        CDMA_ACCESS_BLOCKED, CDMA_NOT_EMERGENCY
    }
}
