/*
 * Plain stand-in for the phone maker's netd command service, which runs tcpdump for ip logs (the
 * call is not part of Android 15). "tcpdump start <iface> <flags> <file> <size>" creates the
 * capture file and hands out a token; "tcpdump stop <token>" ends that capture. No packets are
 * captured.
 */
package com.motorola.android.os;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class INetworkManagementService {
    private static final String TAG = "NetdIpLogStandIn";
    private static final INetworkManagementService sInstance = new INetworkManagementService();

    private final Set<Integer> mCaptures = new HashSet<Integer>();
    private int mNextToken = 0;

    public static class Stub {
        public static INetworkManagementService asInterface(IBinder binder) {
            return sInstance;
        }
    }

    public synchronized int runIpLogCmd(String cmd) throws RemoteException {
        Log.i(TAG, "runIpLogCmd: " + cmd);
        String[] args = cmd.split(" ");
        if (args.length == 6 && "start".equals(args[1])) {
            try {
                if (!new File(args[4]).createNewFile()) {
                    return -1;
                }
            } catch (IOException e) {
                return -1;
            }
            mCaptures.add(mNextToken);
            return mNextToken++;
        }
        if (args.length == 3 && "stop".equals(args[1])) {
            return mCaptures.remove(Integer.valueOf(args[2])) ? 0 : -1;
        }
        return -1;
    }
}
