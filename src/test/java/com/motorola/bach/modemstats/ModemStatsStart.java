/*
 * Runs the app's start path as the platform would and returns the services it brings up;
 * ModemStatsReceiverTest uses it, and the start test here prints the result. simReady must come
 * first, because createStartedServices only drains what the app has already asked to start. Each
 * service is built from its own intent and then idled, so that services started in turn are found
 * in the same loop.
 */
package com.motorola.bach.modemstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start under Robolectric. It does only the platform's part: the SIM turns ready, the
 * platform sends SIM_STATE_CHANGED, and each service that the app asks to start is created.
 * The app's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class ModemStatsStart {

    /** Creates every service that the app has asked to start, and those that they start. */
    @SuppressWarnings("unchecked")
    static List<Service> createStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new ArrayList<Service>();
        // Delivers the queued SIM broadcast first; otherwise the receiver has not yet asked for
        // any service and the list comes back empty.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class comes from the intent's component name, so each start must name its class
            // explicitly.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            // Each service gets onCreate and one onStartCommand with flags 0 and start id 1.
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
            // Runs what the new service queued, so any service it starts joins the queue before
            // the next read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return services;
    }

    /** The SIM turns ready and the platform says so. */
    static void simReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "READY"));
    }

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to standard output.
        ShadowLog.stream = System.out;
        simReady();
        for (Service service : createStartedServices()) {
            System.out.println("started " + service.getClass().getName());
        }
    }
}
