/*
 * Plain stand-in for the phone maker's telephony service call that runs one mobile data recovery
 * step (not part of Android 15): it logs the step it is asked for.
 */
package com.motorola.android.internal.telephony;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class ITelephony {
    public static final String TAG = "TelephonyRecoveryStandIn";
    private static final ITelephony sInstance = new ITelephony();

    public static class Stub {
        public static ITelephony asInterface(IBinder binder) {
            return sInstance;
        }
    }

    public void doMobileDataRecovery(int step) throws RemoteException {
        Log.i(TAG, "doMobileDataRecovery " + step);
    }
}
