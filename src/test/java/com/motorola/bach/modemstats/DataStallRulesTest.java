/*
 * Tests for the rules behind call outcome and data stall reports. They cover how disconnect causes
 * sort into labels and how radio technologies map to generation names. They also cover how a
 * DataStallNoLink measures its duration, decides whether it is critical, reports past its
 * thresholds and judges validity. Stalls are checked against a ModemStatsService built with the
 * SIM ready and data in service. Time moves only through the main looper's clock, and the
 * EnabledDropBox shadow lets dropbox entries be read back.
 */
package com.motorola.bach.modemstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The rules that call outcomes and data stall reports rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModemStatsTestBase.EnabledDropBox.class)
public class DataStallRulesTest extends ModemStatsTestBase {
    ModemStatsService service;

    @Before
    public void createService() {
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        service = Robolectric.buildService(ModemStatsService.class).create().get();
        // Set directly so that stalls are created from an in-service state.
        service.mDataServiceState = ServiceState.STATE_IN_SERVICE;
    }

    void advance(int seconds) {
        // idleFor moves the clock and runs the main-looper tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void disconnectCausesSortIntoOutcomes() {
        assertTrue(MPhoneStateListener.isNormalDisconnect("normal"));
        assertTrue(MPhoneStateListener.isNormalDisconnect("OUT_OF_SERVICE"));
        assertFalse(MPhoneStateListener.isNormalDisconnect("NO_ANSWER"));
        // A null cause is not a normal disconnect.
        assertFalse(MPhoneStateListener.isNormalDisconnect(null));

        assertEquals("RLF", MPhoneStateListener.callDropCause("CONGESTION"));
        assertEquals("AbnormalNWRelease", MPhoneStateListener.callDropCause("cdma_intercept"));
        // Causes with no mapping fall to OTHER for drops and to CALL_ORIG_OTHER for originations,
        // null included.
        assertEquals("OTHER", MPhoneStateListener.callDropCause("LOST_SIGNAL"));

        assertEquals("CALL_ORIG_RLF", MPhoneStateListener.callOrigCause("LOST_SIGNAL"));
        assertEquals("UNAVAILABLE_RESOURCES", MPhoneStateListener.callOrigCause("CONGESTION"));
        assertEquals("NWReject", MPhoneStateListener.callOrigCause("CDMA_SO_REJECT"));
        assertEquals("FAILED_ACCESS", MPhoneStateListener.callOrigCause("CS_RESTRICTED"));
        assertEquals("CALL_ORIG_OTHER", MPhoneStateListener.callOrigCause(null));
    }

    @Test
    public void networkTypesMapToTheirClass() {
        assertEquals("2G", MPhoneStateListener.ratToString(TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals("3G", MPhoneStateListener.ratToString(TelephonyManager.NETWORK_TYPE_EHRPD));
        assertEquals("4G", MPhoneStateListener.ratToString(TelephonyManager.NETWORK_TYPE_LTE));
        // IWLAN counts as WIFI, and UNKNOWN gives NA; the service's own ratToString agrees for
        // LTE.
        assertEquals("WIFI", MPhoneStateListener.ratToString(TelephonyManager.NETWORK_TYPE_IWLAN));
        assertEquals("NA", MPhoneStateListener.ratToString(TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals("4G", ModemStatsService.ratToString(TelephonyManager.NETWORK_TYPE_LTE));
    }

    @Test
    public void modemPerceivedDurationCountsOverlappingGapsOnce() {
        DataStallNoLink stall = new DataStallNoLink(service, "NW Release", "8");
        // Timeline in seconds from creation: out of service from 10 to 30, -110 dBm from 20 to 50,
        // data unavailable for a call from 60 to 70, stop at 100.
        advance(10);
        stall.onServiceStateChanged(ServiceState.STATE_OUT_OF_SERVICE, 0);
        advance(10);
        stall.onSignalStrengthChanged(-110);
        advance(10);
        stall.onServiceStateChanged(ServiceState.STATE_IN_SERVICE, 0);
        advance(20);
        stall.onSignalStrengthChanged(-90);
        advance(10);
        stall.onDataUnavailableForVoiceCall(true);
        advance(10);
        stall.onDataUnavailableForVoiceCall(false);
        advance(30);
        stall.onStop();

        // gaps 10-30 and 20-50 merge to 40 s, 60-70 adds 10 s: 100 - 50
        assertEquals(100, stall.mDuration);
        assertEquals(50, stall.getModemPerceivedDuration());
        // A second call gives the same 50, so reading the value does not change it.
        assertEquals(50, stall.getModemPerceivedDuration());
    }

    @Test
    public void criticalNeedsTheTimerAndACriticalCause() {
        DataStallNoLink drop = new DataStallNoLink(service, "NW Release", "8");
        DataStallNoLink resources = new DataStallNoLink(service, "NW Release", "26");
        DataStallNoLink unknown = new DataStallNoLink(service, "NW Release", "");
        // 299 s is below the limit; the second onStop at 300 s updates the duration and reaches
        // it.
        advance(299);
        drop.onStop();
        assertFalse(drop.isCritical());
        advance(1);
        drop.onStop();
        resources.onStop();
        unknown.onStop();
        assertTrue(drop.isCritical());
        // Cause 26 is never critical, even after 300 s.
        assertFalse(resources.isCritical());
        assertTrue(unknown.isCritical());
    }

    @Test
    public void linkLostStallReportsOnlyPastItsThresholds() throws Exception {
        DataStallNoLink shorter = new DataStallNoLink(service, "PDNDisconnect", "lostDataConnection");
        DataStallNoLink twenty = new DataStallNoLink(service, "PDNDisconnect", "lostDataConnection");
        DataStallNoLink minute = new DataStallNoLink(service, "PDNDisconnect", "lostDataConnection");
        // Stopped at 19 s, the stall sends nothing. Stopped at 20 s, it goes to checkin only. At
        // 60 s it is also written to dropbox.
        advance(19);
        shorter.onStop();
        advance(1);
        twenty.onStop();
        idle();
        assertEquals(1, count("ID=DATA_STALL;"));
        assertTrue(checkin("DATA_STALL").contains(";duration=20;"));
        assertNull(dropbox("DATA_STALL"));

        advance(40);
        minute.onStop();
        idle();
        assertEquals(2, count("ID=DATA_STALL;"));
        assertTrue(dropbox("DATA_STALL").contains(", duration: 60, "));
    }

    @Test
    public void linkLostValidityRules() {
        // cause 32 on EVDO rev A: an account that is not authorised
        service.mOemHookNW = TelephonyManager.NETWORK_TYPE_EVDO_A;
        DataStallNoLink stall = new DataStallNoLink(service, "NW Release", "32");
        assertFalse(stall.isValidDataStall());
        // The force flag makes the same stall valid without changing its cause.
        service.mDataStallForce = true;
        assertTrue(stall.isValidDataStall());
        service.mDataStallForce = false;

        // Camped on LTE, cause 32 counts as valid.
        service.mLteCamped = true;
        assertTrue(new DataStallNoLink(service, "NW Release", "32").isValidDataStall());

        DataStallNoLink later = new DataStallNoLink(service, "NW Release", "8");
        assertTrue(later.isValidDataStall());
        // Validity is read at call time, so removing the SIM makes an existing stall invalid.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(later.isValidDataStall());
    }
}
