/*
 * Drives a created ModemStatsService through platform broadcasts, phone-state callbacks, alarms
 * and clock advances, then reads what it published: checkin rows inserted through the content
 * resolver, dropbox entries and the AdamUtils log tag. The setup builds the service with a ready
 * SIM and data on for the default data subscription. It then takes the first listener out of the
 * private mListeners field, so tests can feed service states to it directly. The helpers only
 * build and send inputs, so each burst of input must be followed by idle, which runs both the main
 * looper and the stats work thread before any assertion reads results.
 */
package com.motorola.bach.modemstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.DropBoxManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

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
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ModemStatsTestBase.EnabledDropBox.class)
public class ModemStatsServiceTest extends ModemStatsTestBase {
    private static final String CALL_DISCONNECTED =
            "com.motorola.android.intent.action.ACTION_CALL_DISCONNECTED";
    private static final String DATA_STALL =
            "com.motorola.internal.intent.action.DATA_STALL_NOTIFICATION";

    /**
     * Rebuilt before every test; the snapshot and multi-SIM tests destroy it and create another
     * after changing system properties, and must then take the listener from the new instance as
     * well.
     */
    ModemStatsService service;
    TelephonyManager tm;
    /**
     * The listener for the first subscription; in single-SIM setups it is the only one in
     * mListeners.
     */
    MPhoneStateListener listener;

    @Before
    public void createService() throws Exception {
        tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setDataEnabled(true);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(
                SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        service = Robolectric.buildService(ModemStatsService.class).create().get();
        listener = ((MPhoneStateListener[]) get(service, "mListeners"))[0];
    }

    void serviceState(int state, int dataState, int networkType) {
        // The network type is set on the telephony shadow before the callback, because the
        // ServiceState built here carries only the voice and data registration states, not the
        // radio technology.
        shadowOf(tm).setNetworkType(networkType);
        ServiceState ss = new ServiceState();
        ss.setState(state);
        ss.setDataRegState(dataState);
        listener.onServiceStateChanged(ss);
    }

    void advance(int seconds) {
        // idleFor moves the shadow clock forward and runs the main-looper tasks that fall due in
        // that span. Durations in the reports are measured against this clock, so advance(42)
        // shows up as duration=42.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The duration extra is in milliseconds, and the disconnect time is one second in the past.
     * Extras such as the call type or subscription are added by the caller on the returned intent.
     */
    Intent callEnd(int index, String cause, long duration, boolean incoming) {
        return new Intent(CALL_DISCONNECTED).putExtra("index", index)
                .putExtra("disconnected_cause", cause).putExtra("duration", duration)
                .putExtra("incoming", incoming)
                .putExtra("disconnected_time", System.currentTimeMillis() - 1000);
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    void fire(String action) {
        // Delivers the saved intent of the first scheduled alarm with the action, rather than
        // waiting for the alarm manager, so the alarm stays in the shadow's list. When no alarm
        // matches, the test fails at once, which also checks that the service armed it.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                app.sendBroadcast(intent);
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    void mobile(NetworkInfo.State state, String reason) {
        // Builds a mobile NetworkInfo in the given state and sends it as a connectivity change; a
        // null reason leaves the reason extra null, as on a plain connect.
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0,
                true, state);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_REASON, reason));
    }

    @Test
    public void startsDataStallDetectAndWifiStatServiceOnWifiOn() throws Exception {
        // DataStallDetect is already queued by the service's creation, while WifiStatService is
        // queued only after Wi-Fi reports enabled; getNextStartedService consumes the queue in
        // order.
        assertEquals(DataStallDetect.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        assertEquals(WifiStatService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void callOutcomesAreReportedAsSuccessOriginationFailureAndDrop() throws Exception {
        // Three outcomes from one batch: 65432 ms becomes duration=65 (65432 / 1000, truncated)
        // for the normal end. The zero-length LOST_SIGNAL call with type 1 is expected as an
        // origination failure of type MO-VT. The incoming CDMA_DROP after 30 s is expected as a
        // drop of type MT.
        app.sendBroadcast(callEnd(1, "NORMAL", 65432, false));
        app.sendBroadcast(callEnd(2, "LOST_SIGNAL", 0, false).putExtra("type", 1));
        app.sendBroadcast(callEnd(3, "CDMA_DROP", 30000, true));
        idle();

        String success = checkin("CALL_PERF_STATS_SUCCESS");
        assertTrue(success, success.contains(";duration=65;") && success.contains(";cause=NORMAL"));
        String failure = checkin("CALL_ORIG_FAILURE");
        assertTrue(failure, failure.contains(";cause=CALL_ORIG_RLF;cause_info=LOST_SIGNAL"));
        assertTrue(failure, failure.contains(";call_type=MO-VT;"));
        String drop = checkin("CALL_DROP");
        assertTrue(drop, drop.contains(";cause=RLF;cause_info=CDMA_DROP;"));
        assertTrue(drop, drop.contains(";call_type=MT;"));
        assertTrue(dropbox("CALL_DROP").contains("Type: RLF,Subtype: CDMA_DROP"));
        assertTrue(dropbox("CALL_ORIG_FAILURE").contains("Type: CALL_ORIG_RLF"));
        // each outcome has its location event
        assertEquals(3, count("event_type=CALL_"));
    }

    @Test
    public void voiceOutOfServiceSpellIsReported() throws Exception {
        // The device must be in service first, so the next state is a transition into out of
        // service rather than an initial state.
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        serviceState(ServiceState.STATE_OUT_OF_SERVICE, ServiceState.STATE_OUT_OF_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        // 42 seconds out of service, then back in service, which is what closes the spell and
        // yields duration=42.
        advance(42);
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        idle();

        assertTrue(dropbox("OUT_OF_SERV").startsWith("ts: "));
        String oos = checkin("OUT_OF_SERV");
        assertTrue(oos, oos.startsWith("MOT_OUT_OF_SERVICE ") && oos.contains(";duration=42;"));
    }

    @Test
    public void ratChangeLogsHandoverAndTimeOnRat() throws Exception {
        // Ninety seconds on LTE, so the switch to UMTS reports duration=90 for 4G along with a
        // 4G-to-3G handover.
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        advance(90);
        // Data activity is reported before the switch, and the handover row is then expected to
        // carry ho_type=1.
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_UMTS);
        idle();

        String ho = checkin("HO_STATS");
        assertTrue(ho, ho.contains(";old_net_type=4G;new_net_type=3G;"));
        assertTrue(ho, ho.contains(";ho_type=1"));
        String rat = checkin("TIME_SPEND_ON_RAT");
        assertTrue(rat, rat.contains(";duration=90;net_type=4G;"));
        // The time-on-RAT alarm is expected to be re-armed 12 hours from the moment of the change.
        assertEquals(SystemClock.elapsedRealtime() + 12 * AlarmManager.INTERVAL_HOUR,
                alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // a change within one network class is a handover only
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_HSPA);
        idle();
        // HSPA and UMTS fall in the same class, so the time-on-RAT row count stays at 1 while the
        // handover count rises to 2.
        assertEquals(1, count("ID=TIME_SPEND_ON_RAT;"));
        assertEquals(2, count("ID=HO_STATS;"));
    }

    @Test
    public void timeOnRatAlarmReportsAndRearms() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        // Twelve hours on LTE: the alarm's report carries duration=43200, that is 12 × 3600
        // seconds.
        advance(12 * 3600);
        fire("com.motorola.bach.modemstats.time-on-rat");
        idle();

        String rat = checkin("TIME_SPEND_ON_RAT");
        assertTrue(rat, rat.contains(";duration=43200;net_type=4G;"));
        // Exactly one alarm remains after firing, so the re-arm replaces the earlier alarm rather
        // than adding one; its trigger is again 12 hours ahead.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() + 12 * AlarmManager.INTERVAL_HOUR,
                alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void frameworkDataStallFromStartToEnd() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        // A start notification with cause fwInitiated is expected to create a DataStallFwInitiated
        // stall on the service.
        app.sendBroadcast(new Intent(DATA_STALL)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", true)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE", "fwInitiated"));
        idle();
        assertTrue(service.mDataStallInstance instanceof DataStallFwInitiated);
        // 1000066 ms is 16 min 40.066 s past the epoch, so in any whole-minute time zone the
        // formatted time in the dropbox entry ends in :40.066.
        service.mDataStallInstance.mTime = 1000066; // 66 ms past a second
        advance(30);
        // The end notification carries no cause; the stall is closed 30 s after the RAT became
        // LTE, giving duration 30.
        app.sendBroadcast(new Intent(DATA_STALL)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false));
        idle();

        assertNull(service.mDataStallInstance);
        String entry = dropbox("DATA_STALL_WITH_PING_FAILURE");
        assertTrue(entry, entry.startsWith("Time: 1000066(") && entry.contains(":40.066), "));
        assertTrue(entry, entry.contains(", cause: PS_RECOVERY, cause_info: fwInitiated, "
                + "cause_info_string: default, duration: 30, modem_perceived_duration: 30, "
                + "critical_stall: yes"));
        String stall = checkin("DATA_STALL");
        assertTrue(stall, stall.startsWith("CALL_PERF_STATS ")
                && stall.contains(";cause=PS_RECOVERY;cause_info=fwInitiated;"));
        assertTrue(stall, stall.contains(";duration=30;"));
        // The first AdamUtils log message is expected to be the data-stall event.
        assertTrue(ShadowLog.getLogsForTag("AdamUtils").get(0).msg.contains("ID=DATA_STALL;"));
    }

    @Test
    public void pingFailureStallStartsAtDetectionTime() throws Exception {
        // The detection time is taken 25 s before the start notification, and it is passed along
        // as the start time. duration=25 therefore shows that the stall is counted from detection,
        // not from when the broadcast arrived.
        long detected = SystemClock.elapsedRealtime();
        advance(25);
        app.sendBroadcast(new Intent(DATA_STALL)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", true)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE", "pingFailure")
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_START_TIME", detected));
        idle();
        assertTrue(service.mDataStallInstance instanceof DataStallPingFailure);
        app.sendBroadcast(new Intent(DATA_STALL)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE", "pingFailure"));
        idle();
        assertNull(service.mDataStallInstance);
        assertTrue(checkin("DATA_STALL").contains(";cause_info=pingFailure;"
                + "cause_info_string=default;duration=25;"));
    }

    @Test
    public void pdnDisconnectStallReportsAfterItsTimersAndEndsOnReconnect() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        // A connect followed by a disconnect for lostDataConnection is what starts a no-link
        // stall; nothing goes to the dropbox until its timer fires.
        mobile(NetworkInfo.State.CONNECTED, null);
        mobile(NetworkInfo.State.DISCONNECTED, "lostDataConnection");
        idle();
        assertTrue(service.mDataStallInstance instanceof DataStallNoLink);
        assertNull(dropbox("DATA_STALL"));

        // After 60 s the non-framework stall alarm writes the dropbox entry with duration 60,
        // while the stall stays open.
        advance(60);
        fire("com.motorola.bach.modemstats.data-stall-non-fw");
        idle();
        String entry = dropbox("DATA_STALL");
        assertTrue(entry, entry.contains(", cause: PS_DROP, cause_info: lostDataConnection, "
                + "cause_info_string: unspecified, duration: 60, "));

        // Ten more seconds and a reconnect close the stall, so the checkin row reports 60 + 10 =
        // 70 seconds on 4G.
        advance(10);
        mobile(NetworkInfo.State.CONNECTED, null);
        idle();
        assertNull(service.mDataStallInstance);
        String stall = checkin("DATA_STALL");
        assertTrue(stall, stall.contains(";net_type=4G;"));
        assertTrue(stall, stall.contains(";cause=PS_DROP;cause_info=lostDataConnection;"
                + "cause_info_string=unspecified;duration=70;"));
    }

    @Test
    public void modemPanicStallEndsAtShutdown() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        // The entry is written first, then the added-entry broadcast names its tag and time. The
        // service is expected to take the Type line as the stall type and the Subtype line as
        // cause_info.
        app.getSystemService(DropBoxManager.class).addText("MODEM_SILENT_PANIC",
                "Type: ModemPanic\nSubtype: fw_crash\n");
        app.sendBroadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED)
                .putExtra(DropBoxManager.EXTRA_TAG, "MODEM_SILENT_PANIC")
                .putExtra(DropBoxManager.EXTRA_TIME, System.currentTimeMillis() - 1000));
        idle();
        assertEquals("ModemPanic", service.mDataStallInstance.mType);

        advance(30);
        // Shutdown 30 s later ends the open stall and also flushes the time on LTE, both with 30
        // seconds.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertNull(service.mDataStallInstance);
        assertTrue(checkin("DATA_STALL").contains(";cause=PS_DROP;cause_info=fw_crash;"));
        assertTrue(checkin("TIME_SPEND_ON_RAT").contains(";duration=30;net_type=4G;"));
    }

    @Test
    public void normalDataDisconnectStartsNoStall() throws Exception {
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        mobile(NetworkInfo.State.CONNECTED, null);
        // A disconnect whose reason is apnChanged counts as normal and opens no stall.
        mobile(NetworkInfo.State.DISCONNECTED, "apnChanged");
        idle();
        assertNull(service.mDataStallInstance);
    }

    @Test
    public void oemHookStuckIn3GIsReported() throws Exception {
        // a payload without its cause byte is ignored
        for (byte type : new byte[] {4, 3}) {
            app.sendBroadcast(new Intent("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW")
                    .putExtra("data", new byte[] {0, 0x0B, 0, type, 0, 0, 0, 1}));
            idle();
        }
        assertNull(service.mDataStallInstance);
        // The same payload with one more byte is expected to produce both the checkin row and the
        // dropbox entry for data stuck in 3G.
        app.sendBroadcast(new Intent("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW")
                .putExtra("data", new byte[] {0, 0x0B, 0, 4, 0, 0, 0, 1, 1}));
        idle();
        assertTrue(checkin("DATA_STUCK_IN_3G").startsWith("MODEM_TRIG_LOG "));
        assertTrue(checkin("DATA_STUCK_IN_3G").contains(";stuck_cause=1]"));
        assertTrue(dropbox("DATA_STUCK_IN_3G").contains("Cause: 1"));
    }

    @Test
    public void oemHookDataCallFailureStartsLinkLostStall() throws Exception {
        // No network is active when the failure arrives; the failure is expected to open a
        // DataStallNoLink stall.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // setup failure: technology 13 (eHRPD), profile 1, network cause type 0 code 2, and an
        // unknown field whose length byte 0xFE runs past the end
        app.sendBroadcast(new Intent("com.motorola.android.intent.action.ACTION_UNSOL_OEM_HOOK_RAW")
                .putExtra("data", new byte[] {0, 0x0B, 0, 3, 0, 0, 0, 16, 0,
                    0, 1, 13, 2, 1, 1, 1, 4, 0, 0, 0, 2, 9, (byte) 0xFE}));
        idle();
        DataStallBase stall = service.mDataStallInstance;
        assertTrue(stall instanceof DataStallNoLink);
        assertEquals("PDN Establishment Failure", stall.mType);
        assertEquals("2", stall.mCause);
        assertEquals("2", stall.mCauseString);
        assertEquals(TelephonyManager.NETWORK_TYPE_EHRPD, stall.mNetworkType);
        // cause 2 on eHRPD: the account is not authorised, so the stall is not valid
        assertFalse(((DataStallNoLink) stall).isValidDataStall());
    }

    @Test
    public void imsRegistrationCheckTimerReportsFailure() throws Exception {
        // The network operator is set before the in-service state, so it is already in place when
        // the service arms the IMS registration check.
        shadowOf(tm).setNetworkOperator("310004");
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        ShadowAlarmManager.ScheduledAlarm check = null;
        // Keeps the last alarm with the check action; if none was armed, check stays null and the
        // next line fails the test.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if ("com.motorola.bach.modemstats.time-on-ims-register".equals(
                    shadowOf(a.operation).getSavedIntent().getAction())) {
                check = a;
            }
        }
        // The check is due 15 minutes after entering service, that is 900000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, check.getTriggerAtMs());
        advance(15 * 60);
        fire("com.motorola.bach.modemstats.time-on-ims-register");
        idle();

        assertTrue(checkin("IMS_REGISTER").contains(";ims_register=no;"));
        assertTrue(dropbox("IMS_REGISTER_FAIL").contains("NetworkType: LTE,ImsRegister: no"));
    }

    /** The platform's geocoder, answering with the addresses that the test gives. */
    @Implements(Geocoder.class)
    public static class Geocoded {
        /**
         * Static, so it outlives a test; only the location test sets it, and until then the shadow
         * answers null.
         */
        static List<Address> sAddresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return sAddresses;
        }
    }

    @Test
    @Config(shadows = Geocoded.class)
    public void locationEventCarriesCellAndGeocodedFix() throws Exception {
        // LAC 4321 and CID 1234 come out as lac=4321 and cell_id=1234; only a GSM cell location is
        // set, and tac is expected as -1.
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4321, 1234);
        shadowOf(tm).setCellLocation(cell);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(41.88);
        fix.setLongitude(-87.63);
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // The two address lines are expected in geo_loc joined by one space, as the last field of
        // the row.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "222 W Merchandise Mart Plaza");
        address.setAddressLine(1, "Chicago");
        Geocoded.sAddresses = Collections.singletonList(address);

        app.sendBroadcast(callEnd(1, "NORMAL", 1000, true));
        idle();
        String loc = checkin("CALL_PERF_DEVICE_LOC");
        assertTrue(loc, loc.contains(";event_type=CALL_PERF_STATS_SUCCESS;cell_id=1234;lac=4321;"
                + "tac=-1;lat=41.88;long=-87.63;geo_loc=222 W Merchandise Mart Plaza Chicago]"));
    }

    @Test
    public void dropboxTimeIsAddedToCallDrop() throws Exception {
        // The drop's checkin row must carry the time of its own dropbox entry. EnabledDropBox
        // gives each entry a distinct time, so a match ties the row to that entry.
        app.sendBroadcast(callEnd(4, "CONGESTION", 1000, false));
        idle();
        DropBoxManager.Entry entry = app.getSystemService(DropBoxManager.class)
                .getNextEntry("CALL_DROP", 0);
        assertTrue(checkin("CALL_DROP").contains(";dbox_time=" + entry.getTimeMillis() + "]"));
        // a success has no dropbox entry and no dbox_time
        app.sendBroadcast(callEnd(5, "LOCAL", 1000, false));
        idle();
        assertFalse(checkin("CALL_PERF_STATS_SUCCESS").contains("dbox_time"));
    }

    @Test
    public void adamSnapshotPublishesLatestRadioState() throws Exception {
        // The first service is destroyed before a second one is built, so only one service handles
        // the events that follow. The AdamUtils property is set before creation, and the listener
        // is then taken from the new service.
        service.onDestroy();
        SystemProperties.set("persist.radio.adam", "true");
        service = Robolectric.buildService(ModemStatsService.class).create().get();
        listener = ((MPhoneStateListener[]) get(service, "mListeners"))[0];
        serviceState(ServiceState.STATE_IN_SERVICE, ServiceState.STATE_IN_SERVICE,
                TelephonyManager.NETWORK_TYPE_LTE);
        // These strength values are expected to appear as rssi=-97 and ecio=-11 in the snapshot.
        ModemStatsUtils.getInstance(app).updateMobileStrength(-97, -11);
        // A WifiStatService is created so the RSSI change and the Wi-Fi stall notification have a
        // receiver. Its RSSI of -55 ends up as the last field of the snapshot, and the service is
        // destroyed at the end of the test.
        WifiStatService wifi = Robolectric.buildService(WifiStatService.class).create().get();
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_RSSI, -55));
        app.sendBroadcast(new Intent(
                "com.motorola.internal.intent.action.WIFI_DATA_STALL_NOTIFICATION"));
        idle();
        String snapshot = ShadowLog.getLogsForTag("AdamUtils").get(0).msg;
        assertTrue(snapshot, snapshot.contains("ID=RADIO_SNAPSHOT;"));
        assertTrue(snapshot, snapshot.contains(";voice_state=0;data_state=0;"));
        assertTrue(snapshot, snapshot.contains(";net_type=LTE;rssi=-97;ecio=-11;"));
        assertTrue(snapshot, snapshot.contains(";wifi_rssi=-55]"));
        wifi.onDestroy();
    }

    @Test
    public void multiSimHasListenerPerSubscriptionAndEventsCarrySimSlot() throws Exception {
        // The single-SIM service from setup is destroyed before dual-SIM is configured:
        // subscription 10 is in slot 0 and is the default for data, and subscription 11 is in slot
        // 1. Each has its own TelephonyManager and SIM operator.
        service.onDestroy();
        SystemProperties.set("persist.radio.multisim.config", "dsds");
        shadowOf(tm).setActiveModemCount(2);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(10).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(1).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(10);
        TelephonyManager tm11 = new TelephonyManager(app, 11);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(10, tm);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(11, tm11);
        shadowOf(tm).setSimOperator("311480");
        shadowOf(tm11).setSimOperator("310260");
        shadowOf(tm11).setDataEnabled(true);

        service = Robolectric.buildService(ModemStatsService.class).create().get();
        MPhoneStateListener[] listeners = (MPhoneStateListener[]) get(service, "mListeners");
        // One listener per active modem; the second is the multi-SIM kind and holds the slot index
        // 1, not the subscription id 11.
        assertEquals(2, listeners.length);
        assertTrue(listeners[1] instanceof MSimPhoneStateListener);
        assertEquals(1, listeners[1].mSubscription);

        // The call drop names subscription 1 and is expected to report slot 1 with that SIM's
        // operator. The data stall names none and is expected to report the default data slot 0.
        app.sendBroadcast(callEnd(1, "CDMA_DROP", 1000, false).putExtra("subscription", 1));
        app.sendBroadcast(new Intent(DATA_STALL)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", true));
        app.sendBroadcast(new Intent(DATA_STALL)
                .putExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false));
        idle();
        assertTrue(checkin("CALL_DROP").contains(";sim_slot=1;sim_operator=310260"));
        assertTrue(checkin("DATA_STALL").contains(";sim_slot=0;sim_operator=311480"));
    }
}
