/*
 * Tests how WifiStatService handles Wi-Fi data stalls: a confirmed stall reported after its
 * five-minute alarm together with a reassociation, a stall that clears by itself, a disconnect
 * during a stall, and stopping when Wi-Fi turns off. The setup creates a DataStallDetect service,
 * makes Wi-Fi the active network and sends an internet condition broadcast before WifiStatService
 * is created. The connection info holds an RSSI of -60, and the reassociation count starts at
 * zero. The stall helper sends the stall notification with a status and a numeric cause, and the
 * wifi helper sends a network state change; both idle afterwards.
 */
package com.motorola.bach.modemstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ModemStatsTestBase.EnabledDropBox.class, WifiStatServiceTest.Reassociating.class})
public class WifiStatServiceTest extends ModemStatsTestBase {
    static final String WIFI_DATA_STALL =
            "com.motorola.internal.intent.action.WIFI_DATA_STALL_NOTIFICATION";

    /** The platform's Wi-Fi, counting reassociations. */
    @Implements(WifiManager.class)
    public static class Reassociating extends ShadowWifiManager {
        /**
         * Static, so it is reset to zero before each test.
         */
        static int sReassociations;

        @Implementation
        protected boolean reassociate() {
            sReassociations++;
            return true;
        }
    }

    WifiStatService service;

    @Before
    public void createServices() throws Exception {
        Reassociating.sReassociations = 0;
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The RSSI that the stall report is expected to carry as wifi_rssi=-60.
        shadowOf(info).setRssi(-60);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // DataStallDetect follows the active link, here Wi-Fi
        Robolectric.buildService(DataStallDetect.class).create();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sent after the active network is set to Wi-Fi, so the detector handles the condition
        // with Wi-Fi as the current link.
        app.sendBroadcast(new Intent(ConnectivityManager.INET_CONDITION_ACTION)
                .putExtra(ConnectivityManager.EXTRA_INET_CONDITION, 100));
        service = Robolectric.buildService(WifiStatService.class).create().get();
        idle();
    }

    void stall(boolean status, int cause) throws Exception {
        app.sendBroadcast(new Intent(WIFI_DATA_STALL)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", status)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE", cause));
        idle();
    }

    void wifi(NetworkInfo.State state) throws Exception {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null,
                        ConnectivityManager.TYPE_WIFI, 0, true, state)));
        idle();
    }

    @Test
    public void confirmedStallIsReportedAndReassociates() throws Exception {
        stall(true, 2);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // A stall start arms an alarm due 300000 ms, that is five minutes, ahead.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());
        // Only the clock moves here; the alarm intent is then delivered by hand, so no looper work
        // runs during those five minutes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        // the double-confirm probe runs on the service's own thread
        shadowOf(((Handler) get(service, "mStatsHandler")).getLooper()).idle();
        // A second idle runs what the probe thread posted back to the main looper and the work
        // thread.
        idle();

        String event = checkin("WIFI_STALL_FRAMEWORK_DETECTED");
        assertTrue(event, event.startsWith("MOT_WIFI_L1 "));
        assertTrue(event, event.contains(";wifi_rssi=-60;"));
        assertTrue(event, event.contains(";wiif_cap_port_state=0;"));
        assertTrue(event, event.contains(";wifi_gw_ping_status=false;wifi_dns_ping_status=true;"));
        assertTrue(dropbox("WIFI_STALL_FRAMEWORK_DETECTED").contains(" ,Type: wifi data stall"));
        assertTrue(ShadowLog.getLogsForTag("AdamUtils").get(0).msg
                .contains("ID=WIFI_STALL_FRAMEWORK_DETECTED;"));
        // The confirmed stall is expected to trigger exactly one reassociation.
        assertEquals(1, Reassociating.sReassociations);
    }

    @Test
    public void stallThatEndsAfterTwoMinutesIsLoggedAsRecovered() throws Exception {
        wifi(NetworkInfo.State.CONNECTED);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        // 100 s after the first connect; the stall starts 50 s later and ends 121 s after that, so
        // both connect times are 100 + 50 + 121 = 271.
        wifi(NetworkInfo.State.CONNECTED); // a roam keeps the connect time
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50));
        stall(true, 3);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
        stall(false, 0);

        String event = checkin("WIFI_STALL_FRAMEWORK_DETECTED");
        assertTrue(event, event.contains(";wifi_time_after_con=271;wifi_total_con_time=271;"));
        assertTrue(event, event.contains(";wiif_cap_port_state=1;"));
        assertTrue(event, event.contains(";wifi_gw_ping_status=false;wifi_dns_ping_status=false;"));
        // A stall that clears after two minutes is only logged: it gets no dropbox entry and no
        // reassociation, and its alarm is cancelled.
        assertNull(dropbox("WIFI_STALL_FRAMEWORK_DETECTED"));
        assertEquals(0, Reassociating.sReassociations);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        // a disconnect during a stall logs it, counting the session once
        stall(true, 3);
        // The clock does not move while idling, so a disconnect 29 s into the new stall gives 271
        // + 29 = 300 for both times, with the session counted once.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        wifi(NetworkInfo.State.DISCONNECTED);
        event = checkins().get(checkins().size() - 1);
        assertTrue(event, event.contains(";wifi_time_after_con=300;wifi_total_con_time=300;"));
    }

    @Test
    public void wifiTurnedOffStopsTheService() throws Exception {
        // Wi-Fi reported as disabled is expected to make the service stop itself.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
