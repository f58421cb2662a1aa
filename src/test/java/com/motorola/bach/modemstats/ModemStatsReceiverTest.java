/*
 * Checks that the SIM-ready broadcast starts ModemStatsService only once per process, and that a
 * READY extra starts nothing while the telephony state still asks for a PIN. The base class resets
 * the receiver's started flag before each test, so every test begins with a first start still
 * available.
 */
package com.motorola.bach.modemstats;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModemStatsReceiverTest extends ModemStatsTestBase {

    @Test
    public void simReadyStartsModemStatsServiceOnce() throws Exception {
        ModemStatsStart.simReady();
        List<Service> services = ModemStatsStart.createStartedServices();
        assertTrue(services.get(0) instanceof ModemStatsService);

        // A second ready SIM in the same process starts no service, because the started flag set
        // by the first start is only cleared by the base class before the next test.
        ModemStatsStart.simReady();
        assertTrue(ModemStatsStart.createStartedServices().isEmpty());
    }

    @Test
    public void simNotReadyStartsNothing() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "READY"));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
