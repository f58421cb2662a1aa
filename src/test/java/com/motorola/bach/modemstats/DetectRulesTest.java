/*
 * Calls the static helpers of DataStallDetectUtils, plus ModemStatsPreferences and AdamDataStruct,
 * directly rather than through a running service. The active network type is set by reflection
 * into a static AtomicInteger. The order of probes is read back from messages logged under the
 * detection tag. System properties switch forced failures and fake ping results on and off.
 */
package com.motorola.bach.modemstats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.os.SystemProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/** The rules that detection, ip logs and the public calls rest on. */
@RunWith(RobolectricTestRunner.class)
public class DetectRulesTest extends ModemStatsTestBase {
    static final String[] HTTP = {"http://www.google.com"};
    static final String[] SOCKET = {"www.google.com:80"};
    static final String[] PING = {"127.0.0.1"};

    void activeLink(int type) throws Exception {
        ((AtomicInteger) getStatic(DataStallDetect.class, "currentActiveNetworkType")).set(type);
    }

    String probes() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ModemStatsDSDetect")) {
            if (item.msg.startsWith("Http Test") || item.msg.startsWith("Socket test (")
                    || item.msg.startsWith("Socket test ") || item.msg.startsWith("Ping s")
                    || item.msg.startsWith("Ping f")) {
                // Only the first word of each message is kept, giving a sequence such as "Http
                // Socket Ping Ping".
                sb.append(item.msg.split(" ")[0]).append(' ');
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void detectDatalinkTriesHttpThenSocketThenPing() throws Exception {
        activeLink(ConnectivityManager.TYPE_MOBILE);
        // Asked about Wi-Fi while mobile is active, it returns -1.
        assertEquals(-1, DataStallDetectUtils.detectDatalink(ConnectivityManager.TYPE_WIFI,
                HTTP, PING, SOCKET));

        httpServer(200);
        // A 200 answer gives 0, and no socket or ping probe runs after it.
        assertEquals(0, DataStallDetectUtils.detectDatalink(0, HTTP, PING, SOCKET));
        assertEquals("Http", probes());
        http.stop(0);

        // a server error fails the http probe; the socket still connects
        httpServer(500);
        ShadowLog.clear();
        assertEquals(0, DataStallDetectUtils.detectDatalink(0, HTTP, PING, SOCKET));
        assertEquals("Http Socket", probes());

        // forced to fail, every probe still runs
        SystemProperties.set("mot.dsdetect.forcestall", "1");
        ShadowLog.clear();
        // A forced stall returns 1, yet every probe runs and logs.
        assertEquals(1, DataStallDetectUtils.detectDatalink(0, HTTP, PING, SOCKET));
        assertEquals("Http Socket Ping Ping", probes());
    }

    @Test
    public void pingConfigParsesItsFields() {
        DataStallDetectUtils.PingConfig cfg = new DataStallDetectUtils.PingConfig();
        assertEquals("127.0.0.1", cfg.objServer);
        // Fields are separated by pipes: a flag, then server, timeout and total timeout. totalNum
        // and passNumExpected keep their defaults of 15 and 10 when left out.
        assertTrue(cfg.parse("1|localhost|2|30"));
        assertEquals("localhost", cfg.objServer);
        assertEquals(2, cfg.timeout);
        assertEquals(30, cfg.totalTimeout);
        assertEquals(15, cfg.totalNum);
        assertEquals(10, cfg.passNumExpected);

        // A 0 flag fails the parse before the server is stored.
        assertFalse(cfg.parse("0|other"));
        assertEquals("localhost", cfg.objServer);
        assertFalse(cfg.parse("||"));
        // A bad later field fails the parse, but the server before it stays set.
        assertFalse(cfg.parse("1|other|x"));
        assertEquals("other", cfg.objServer);
    }

    @Test
    public void continousPingPassesStopsAtDeadlineAndCapsFakeSuccesses() throws Exception {
        activeLink(0);
        DataStallDetectUtils.PingConfig cfg = new DataStallDetectUtils.PingConfig();
        DataStallDetectUtils.PingResult result = new DataStallDetectUtils.PingResult();
        // totalNum is 5 and passNumExpected is 3; the ping stops as soon as 3 pings have passed.
        assertTrue(cfg.parse("1|127.0.0.1|2|60|5|3"));
        assertEquals(0, DataStallDetectUtils.continousPing(cfg, result));
        assertEquals(3, result.totalNum);
        assertEquals(3, result.passedNum);

        SystemProperties.set("mot.dsdetect.moreping.fake", "1");
        // With fake results, all 5 pings run but only 1 counts as passed, so the result is 1.
        assertEquals(1, DataStallDetectUtils.continousPing(cfg, result));
        assertEquals(5, result.totalNum);
        assertEquals(1, result.passedNum);

        // past the deadline it passes only if every ping so far passed
        assertTrue(cfg.parse("1|127.0.0.1|2|0|5|3"));
        SystemProperties.set("mot.dsdetect.moreping.fake", "0");
        // With a total timeout of 0 only one ping runs: a failed one gives 1, a passed one gives
        // 0.
        assertEquals(1, DataStallDetectUtils.continousPing(cfg, result));
        assertEquals(1, result.totalNum);
        SystemProperties.set("mot.dsdetect.moreping.fake", "-1");
        assertEquals(0, DataStallDetectUtils.continousPing(cfg, result));
        assertEquals(1, result.passedNum);
    }

    @Test
    public void socketTestTakesHostAndPort() throws Exception {
        Method socketTest = DataStallDetectUtils.class.getDeclaredMethod("socketTest",
                int.class, String.class);
        socketTest.setAccessible(true);
        // Port 0 lets the system pick a free port; the backlog is 5 and the address is loopback.
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            int port = server.getLocalPort();
            assertTrue((Boolean) socketTest.invoke(null, 1, "127.0.0.1:" + port));
            // A third field after the port does not fail the probe.
            assertTrue((Boolean) socketTest.invoke(null, 1, "www.google.com:" + port + ":x"));
            // A missing or non-numeric port, an unresolvable host and null all give false.
            assertFalse((Boolean) socketTest.invoke(null, 1, "127.0.0.1"));
            assertFalse((Boolean) socketTest.invoke(null, 1, "127.0.0.1:port"));
            assertFalse((Boolean) socketTest.invoke(null, 1, "no.such.host:" + port));
            // a host with IPv6 addresses only gets no connection
            assertFalse((Boolean) socketTest.invoke(null, 1, "ip6-localhost:" + port));
            assertFalse((Boolean) socketTest.invoke(null, 1, null));
        }
    }

    @Test
    public void dataStallStartTypeFollowsTheOpenStall() {
        // With no service built, and with a new service that has no open stall, the type is 0.
        assertEquals(0, DataStallDetectUtils.getDataStallStartType());
        ModemStatsService service = Robolectric.buildService(ModemStatsService.class).create().get();
        assertEquals(0, DataStallDetectUtils.getDataStallStartType());
        service.mDataStallInstance = new DataStallPingFailure(service, 0);
        // Each stall class gives its own type: ping failure 3, framework-initiated 2, no link 1.
        assertEquals(3, DataStallDetectUtils.getDataStallStartType());
        service.mDataStallInstance = new DataStallFwInitiated(service);
        assertEquals(2, DataStallDetectUtils.getDataStallStartType());
        service.mDataStallInstance = new DataStallNoLink(service, "PDNDisconnect", "x");
        assertEquals(1, DataStallDetectUtils.getDataStallStartType());
    }

    @Test
    public void preferencesKeepTokensAndReportTime() {
        ModemStatsPreferences prefs = ModemStatsPreferences.getInstance();
        prefs.addTcpdumpToken(3);
        // Before setContext, an add is ignored, no tokens are read and the report time is 0.
        assertNull(prefs.getTcpdumpTokens());
        assertEquals(0, prefs.lastDSDSSettingsReportTime());

        prefs.setContext(app);
        app.getSharedPreferences("ModemStatsService", 0).edit()
                .putString("DataStallTcpdumpTokens", "4,-1,,7").commit();
        // The empty field in the stored string is skipped.
        assertArrayEquals(new int[] {4, -1, 7}, prefs.getTcpdumpTokens());
        prefs.addTcpdumpToken(9);
        prefs.addTcpdumpToken(9);
        // After an add, the -1 read earlier is gone and 9 appears only once.
        assertArrayEquals(new int[] {4, 7, 9}, prefs.getTcpdumpTokens());
        prefs.addTcpdumpToken(4);
        prefs.removeTcpdumpToken(7);
        prefs.removeTcpdumpToken(8);
        // Adding 4 again changes nothing, and removing 8, which is absent, is ignored.
        assertArrayEquals(new int[] {4, 9}, prefs.getTcpdumpTokens());

        long before = System.currentTimeMillis();
        prefs.updateDSDSSettingsReportTime();
        assertTrue(prefs.lastDSDSSettingsReportTime() >= before);
    }

    @Test
    public void adamDataStructLayoutFollowsTheHeader() {
        AdamDataStruct lte = new AdamDataStruct(0x02C0FFEE);
        assertEquals(1, lte.getSegmentsSize());
        assertEquals("MOT_LTE_CELL_STAT", lte.getSegmentString(0));
        // 120 items, indexed 0 to 119. Index 120 is out of range: length 0, no name, not visible.
        assertEquals(120, lte.getItemsSize(0));
        assertEquals("cellSel", lte.getItemString(0));
        assertEquals(16, lte.getItemLength(119));
        assertEquals(0, lte.getItemLength(120));
        assertEquals(0, lte.getItemsSize(1));
        assertNull(lte.getSegmentString(1));
        assertFalse(lte.isItemVisible(120));

        AdamDataStruct event = new AdamDataStruct(0x03C0FFEE);
        assertEquals("MOT_LTE_EVENT", event.getSegmentString(0));
        assertEquals(5, event.getItemsSize(0));
        assertEquals("evtID", event.getItemString(4));
        assertNull(event.getItemString(5));

        AdamDataStruct voip = new AdamDataStruct(0x04C0FFEE);
        assertEquals("MOT_LTE_VOIP_STATS", voip.getSegmentString(0));
        assertEquals("sipCallDur", voip.getItemString(7));
        assertTrue(voip.isItemVisible(8));

        // An unrecognised header such as 7 gets the same segment name as the first header.
        assertEquals("MOT_LTE_CELL_STAT", new AdamDataStruct(7).getSegmentString(0));
    }
}
