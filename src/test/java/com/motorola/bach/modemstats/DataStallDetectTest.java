/*
 * Robolectric tests that run a real DataStallDetect service. Each test sets a connected network of
 * a chosen type with a loopback DNS server in its link properties. It then sends inet condition
 * broadcasts, advances the clock and drains the service's handler loopers. Finally it checks the
 * stall broadcasts, the recovery steps logged under ITelephony.TAG, and the files in the log
 * folder. Some tests call httpServer or dnsServer first so that probes get answers. Every action
 * must be followed by settle, because the service does its work on its own handler threads.
 */
package com.motorola.bach.modemstats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageEventListener;
import android.provider.Settings;

import com.motorola.android.internal.telephony.ITelephony;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** Mobile and Wi-Fi data stall detection, recovery and ip logs, run by DataStallDetect. */
@RunWith(RobolectricTestRunner.class)
public class DataStallDetectTest extends ModemStatsTestBase {
    /**
     * Broadcast actions the tests filter shadowOf(app).getBroadcastIntents() by.
     */
    static final String DATA_STALL = "com.motorola.internal.intent.action.DATA_STALL_NOTIFICATION";
    static final String WIFI_DATA_STALL =
            "com.motorola.internal.intent.action.WIFI_DATA_STALL_NOTIFICATION";
    static final String DNS_PING = "com.motorola.internal.intent.action.DNS_PING_NOTIFICATION";

    DataStallDetect detect;
    /**
     * Closed in stopServers, which also ends the answering thread and frees the port for the next
     * test.
     */
    DatagramSocket dns;

    @Before
    public void createDetect() throws Exception {
        // a failed DNS ping gives up after one second
        Settings.Global.putInt(app.getContentResolver(), "pdp_watchdog_ping_deadline", 1);
        // The ping deadline is written before the service is built, so it is already in place when
        // the service starts.
        detect = Robolectric.buildService(DataStallDetect.class).create().get();
    }

    @After
    public void stopServers() {
        if (dns != null) {
            dns.close();
        }
        detect.onDestroy();
    }

    /** A DNS server on this machine that answers each query with its own header. */
    void dnsServer() throws Exception {
        // Binds the DNS port on loopback, the same address link() puts in the link properties, so
        // DNS pings reach this socket.
        dns = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!dns.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    dns.receive(p);
                    // Sets the top bit of the flags byte at offset 2, the DNS QR bit, so the
                    // echoed query reads as a response with the same ID.
                    buf[2] |= (byte) 0x80;
                    // Only the received length is sent back, to the sender's own address.
                    dns.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                } catch (Exception e) {
                    // receive throws once the socket is closed, and that ends the thread.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if the socket is never closed.
        t.setDaemon(true);
        t.start();
    }

    void link(int type, int inetCondition) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(info);
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("127.0.0.1"));
        // DNS pings go to loopback, so they are answered only while dnsServer runs; otherwise they
        // time out after the one-second deadline.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        inet(inetCondition);
    }

    void inet(int inetCondition) throws Exception {
        // The tests use 0 to start detection on a bad link and 100 to report the link good again.
        app.sendBroadcast(new Intent(ConnectivityManager.INET_CONDITION_ACTION)
                .putExtra(ConnectivityManager.EXTRA_INET_CONDITION, inetCondition));
        settle();
    }

    /** Lets the detection threads and the main looper do what is due. */
    void settle() throws Exception {
        Handler mobile = (Handler) get(detect, "mMobileServiceHandler");
        Handler iplog = (Handler) get(detect, "mIplogRecordHandler");
        // Three rounds let a message that one looper posts to another during an idle also run
        // before settle returns.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(mobile.getLooper()).idle();
            shadowOf(iplog.getLooper()).idle();
            // Read again on each round because the DNS ping thread may be created only during an
            // earlier round, and the field is null until then.
            android.os.HandlerThread dnsThread = (android.os.HandlerThread) get(mobile, "mDnsPingThread");
            if (dnsThread != null) {
                shadowOf(dnsThread.getLooper()).idle();
            }
        }
    }

    void advance(int seconds) throws Exception {
        // Moves Robolectric's clock, then settles so that delayed messages now due are run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        settle();
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    List<String> recoverySteps() {
        List<String> steps = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ITelephony.TAG)) {
            // Keeps the last word of each message, so the list reads like "1", "2" and so on.
            steps.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        return steps;
    }

    File logDir() {
        return new File(app.getFilesDir(), "datastall_log");
    }

    String[] logs(String suffix) {
        List<String> names = new ArrayList<String>();
        String[] all = logDir().list();
        // list() returns null while the folder does not exist yet.
        for (String name : all == null ? new String[0] : all) {
            if (name.endsWith(suffix)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    @Test
    public void mobileProbeThatPassesEndsQuietly() throws Exception {
        // The probe passes, so no stall broadcast is sent and no recovery step is run.
        httpServer(200);
        link(ConnectivityManager.TYPE_MOBILE, 100);
        inet(0);

        assertTrue(broadcasts(DATA_STALL).isEmpty());
        assertTrue(recoverySteps().isEmpty());
        // the capture of the probe is dropped
        assertTrue(ShadowLog.getLogsForTag("NetdIpLogStandIn").get(0).msg.contains("tcpdump start"));
        assertEquals(0, logs(".pcap").length);
        // Null tokens mean no capture is still being tracked.
        assertNull(ModemStatsPreferences.getInstance().getTcpdumpTokens());
    }

    @Test
    public void dnsAnswerAfterAFailedProbeSkipsRecovery() throws Exception {
        // No HTTP server is started, so the probe fails, but the DNS ping is answered.
        dnsServer();
        link(ConnectivityManager.TYPE_MOBILE, 100);
        inet(0);
        // Three seconds is longer than the one-second ping deadline, so the ping has finished
        // either way.
        advance(3);

        assertTrue(broadcasts(DATA_STALL).isEmpty());
        assertTrue(recoverySteps().isEmpty());
        assertEquals(0, logs(".pcap").length);
    }

    @Test
    public void failedProbeGoesThroughDnsPingAndRecoveryStepsUntilAProbePasses() throws Exception {
        // Neither HTTP nor DNS answers, so the probe fails and the DNS ping times out.
        link(ConnectivityManager.TYPE_MOBILE, 100);
        long start = SystemClock.elapsedRealtime();
        inet(0);
        assertTrue(broadcasts(DATA_STALL).isEmpty());
        advance(3);

        Intent started = broadcasts(DATA_STALL).get(0);
        assertTrue(started.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false));
        assertEquals("pingFailure",
                started.getStringExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE"));
        // The start time is the clock at the moment inet(0) was sent, not three seconds later when
        // the broadcast went out.
        assertEquals(start, started.getLongExtra(
                "com.motorola.internal.intent.extra.DATA_STALL_START_TIME", 0));
        assertFalse(started.hasExtra("com.motorola.internal.intent.extra.DATA_STALL_RECOVERY_RESULT"));
        // the failed detection saved its ip log
        assertEquals(1, logs("iplog.txt").length);

        // Step 1 ran when the stall began. Each pass waits 60 s for the next step and 3 s for its
        // DNS ping, so four passes give 2, 3, 4 and then 1 again.
        for (int step = 2; step <= 5; step++) {
            advance(60);
            advance(3);
        }
        assertEquals(List.of("1", "2", "3", "4", "1"), recoverySteps());
        Intent allFail = broadcasts(DATA_STALL).get(1);
        assertEquals("all fail", allFail.getStringExtra(
                "com.motorola.internal.intent.extra.DATA_STALL_RECOVERY_RESULT"));

        httpServer(200);
        // With HTTP now answering, the next check 60 s later passes. It logs step 0 and sends a
        // third broadcast marking the stall over.
        advance(60);
        Intent ended = broadcasts(DATA_STALL).get(2);
        assertFalse(ended.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", true));
        assertEquals(List.of("1", "2", "3", "4", "1", "0"), recoverySteps());
        assertEquals(3, broadcasts(DATA_STALL).size());
    }

    @Test
    public void wifiLinkBadForTwoMinutesReportsStallWithCauseBits() throws Exception {
        link(ConnectivityManager.TYPE_WIFI, 100);
        inet(0);
        // At 119 s nothing is reported; the report comes at exactly 120 s.
        advance(119);
        assertTrue(broadcasts(WIFI_DATA_STALL).isEmpty());
        advance(1);

        // without DHCP info neither gateway nor DNS is probed: both bits are set
        Intent stall = broadcasts(WIFI_DATA_STALL).get(0);
        assertTrue(stall.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false));
        assertEquals(3, stall.getIntExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE", -1));
        // The stall also asks for a driver snapshot dump, which is seen in the log.
        assertTrue(ShadowLog.getLogsForTag("WifiDriverStandIn").toString().contains("dumpDriverDxeSnapShot"));

        // the link comes good: the stall is over
        inet(100);
        Intent over = broadcasts(WIFI_DATA_STALL).get(1);
        assertFalse(over.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", true));
    }

    @Test
    public void manyWifiTogglesInTenMinutesProbeGatewayAndDns() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        // Gateway and first DNS server are given the same address, so both probes go to the same
        // host.
        dhcp.gateway = 0x0100007f;
        dhcp.dns1 = 0x0100007f;
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        link(ConnectivityManager.TYPE_WIFI, 100);
        // Eleven bad and good pairs arrive within moments; the report then waits until 600 s have
        // passed.
        for (int i = 0; i < 11; i++) {
            inet(0);
            inet(100);
        }
        advance(599);
        assertTrue(broadcasts(WIFI_DATA_STALL).isEmpty());
        advance(1);

        // gateway and DNS answer, the servers do not
        Intent stall = broadcasts(WIFI_DATA_STALL).get(0);
        assertTrue(stall.getBooleanExtra("com.motorola.internal.intent.extra.DATA_STALL_STATUS", false));
        assertEquals(0, stall.getIntExtra("com.motorola.internal.intent.extra.DATA_STALL_CAUSE", -1));
    }

    @Test
    public void dnsPingNotificationsRecordIpLogsAndMountArchivesThem() throws Exception {
        link(ConnectivityManager.TYPE_MOBILE, 100);
        Intent start = new Intent(DNS_PING).putExtra("dns_ping_start", true)
                .putExtra("dns_ping_timeout_ms", 5000);
        app.sendBroadcast(start);
        settle();
        assertEquals(1, logs(".pcap").length);
        assertTrue(logs(".pcap")[0].startsWith("tcpdump_mobile_"));
        // While the capture runs, its token 0 is kept in the preferences.
        assertArrayEquals(new int[] {0}, ModemStatsPreferences.getInstance().getTcpdumpTokens());

        // a failed DNS ping keeps the capture and writes the ip log
        app.sendBroadcast(new Intent(DNS_PING).putExtra("dns_ping_result", false));
        settle();
        assertEquals(1, logs(".pcap").length);
        assertEquals(1, logs("iplog.txt").length);
        String iplog = new String(java.nio.file.Files.readAllBytes(
                new File(logDir(), logs("iplog.txt")[0]).toPath()));
        // The ip log holds an interface dump that includes the loopback interface.
        assertTrue(iplog, iplog.contains(": lo: <LOOPBACK"));
        assertNull(ModemStatsPreferences.getInstance().getTcpdumpTokens());

        // the next capture compresses the earlier logs; a good DNS ping drops it
        app.sendBroadcast(start);
        settle();
        // The two .gz files are the earlier capture and iplog.txt.
        assertEquals(2, logs(".gz").length);
        app.sendBroadcast(new Intent(DNS_PING).putExtra("dns_ping_result", true));
        settle();
        assertEquals(0, logs(".pcap").length);

        // a capture that nobody stops ends 60 s after the DNS ping's timeout, unsaved
        app.sendBroadcast(start);
        settle();
        // 5 s timeout plus 60 s gives 65 s: the capture is still present at 64 s and gone at 65 s.
        advance(64);
        assertEquals(1, logs(".pcap").length);
        advance(1);
        assertEquals(0, logs(".pcap").length);
        // No failure was reported, so no ip log is written.
        assertEquals(0, logs("iplog.txt").length);

        // Fetched by reflection. The path and the unmounted-to-mounted change start archiving off
        // the test thread, so the test polls for up to 10 s.
        StorageEventListener listener = (StorageEventListener) get(detect, "mStorageEventListener");
        listener.onStorageStateChanged("/storage/sdcard1", "unmounted", "mounted");
        File archive = new File(logDir(), "archive");
        long deadline = System.currentTimeMillis() + 10000;
        while (archive.list() == null || archive.list().length == 0) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
        // The zip file appears as soon as it is opened, before its entries are written and the .gz
        // files deleted, so the test waits a little longer.
        Thread.sleep(200);
        assertEquals(0, logs(".gz").length);
        try (ZipFile zip = new ZipFile(archive.listFiles()[0])) {
            // One entry for each of the two .gz files.
            assertEquals(2, zip.size());
        }
    }
}
