/*
 * Base for these Robolectric tests. Before each test it resets the static singletons and flags the
 * app keeps, so no test sees state left by another, and it points the ping server property at the
 * loopback address. It also gives the tests their probes: idle to run queued work, checkin helpers
 * to read the rows the app inserted through the content resolver, and dropbox to read entries,
 * which EnabledDropBox keeps for every tag. Small reflection helpers read and write private fields
 * by name.
 */
package com.motorola.bach.modemstats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.DropBoxManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDropBoxManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Gives each test a fresh process: the app's static state is set back as at process start. */
public abstract class ModemStatsTestBase {

    /** The platform's dropbox: it keeps every tag, each entry at a time of its own. */
    @Implements(DropBoxManager.class)
    public static class EnabledDropBox extends ShadowDropBoxManager {
        /**
         * Static and never reset, so entry times keep rising across tests in one run.
         */
        private static long sLast = 0;

        @Implementation
        protected boolean isTagEnabled(String tag) {
            return true;
        }

        @Implementation
        @Override
        protected void addText(String tag, String data) {
            // Each entry gets a time at least 1 ms after the previous one; two entries added in
            // the same millisecond T get T and T + 1. Because of this, reading entries by time
            // neither merges nor skips any of them.
            sLast = Math.max(System.currentTimeMillis(), sLast + 1);
            addData(tag, sLast, data.getBytes());
        }
    }

    protected Application app;
    HttpServer http;

    /** The probe servers of the resources, on this machine, answering with the given status. */
    void httpServer(int status) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();
    }

    @After
    public void stopHttpServer() {
        if (http != null) {
            // Stops with no delay, so the port is free for the next test.
            http.stop(0);
        }
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // Only the class's own declared fields are found, and passing null as the target works
        // only for static fields.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object getStatic(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(Object target, String name) throws Exception {
        // Looks up fields declared by the target's runtime class itself; a field inherited from a
        // superclass is not found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each static goes back to the value it has when the class is first loaded: the receiver's
        // started flag, the singletons, the handler tokens and the stall service.
        setStatic(ModemStatsReceiver.class, "mStarted", false);
        setStatic(ModemStatsUtils.class, "mModemStatsUtils", null);
        setStatic(ModemStatsPreferences.class, "mInstance", null);
        setStatic(IplogRecordHandler.class, "token", -1);
        setStatic(MobileDataStallDetectHandler.class, "token", -1);
        setStatic(WifiDataStallDetectHandler.class, "token", -1);
        setStatic(DataStallBase.class, "mService", null);
        ((java.util.concurrent.atomic.AtomicInteger) getStatic(DataStallDetect.class,
                "currentActiveNetworkType")).set(android.net.ConnectivityManager.TYPE_NONE);
        setStatic(DataStallDetect.class, "fakeInetConditionStarted", false);
        // the strict ping goes to this machine
        android.os.SystemProperties.set("mot.dsdetect.pingserver", "127.0.0.1");
    }

    /** Runs what the main looper and the stats work thread have queued. */
    void idle() throws Exception {
        // The main looper runs first, then the work thread's looper, then the main looper again,
        // so that results posted back from the worker also run.
        shadowOf(Looper.getMainLooper()).idle();
        ModemStatsUtils utils = ModemStatsUtils.getInstance(app);
        shadowOf(((android.os.Handler) get(utils, "mWorkHandler")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The checkin rows published so far, as serialized events. */
    List<String> checkins() {
        List<String> rows = new ArrayList<String>();
        for (ShadowContentResolver.InsertStatement s
                : shadowOf(app.getContentResolver()).getInsertStatements()) {
            ContentValues v = s.getContentValues();
            // Each row is the tag, one space, then the serialized value, in which events appear as
            // [ID=event;...].
            rows.add(v.getAsString("tag") + " " + v.getAsString("value"));
        }
        return rows;
    }

    int count(String needle) {
        int n = 0;
        for (String row : checkins()) {
            // Matches by substring, so a needle counts every row that contains it anywhere.
            n += row.contains(needle) ? 1 : 0;
        }
        return n;
    }

    /** The one checkin row of the given event, failing when there are none or several. */
    String checkin(String event) {
        String found = null;
        for (String row : checkins()) {
            // The [ID= prefix and the trailing semicolon keep an event from matching another whose
            // name merely starts with it.
            if (row.contains("[ID=" + event + ";")) {
                if (found != null) {
                    throw new AssertionError("two " + event + " rows: " + checkins());
                }
                found = row;
            }
        }
        if (found == null) {
            throw new AssertionError("no " + event + " row: " + checkins());
        }
        return found;
    }

    /** The text of the next dropbox entry of the tag, or null. */
    String dropbox(String tag) {
        DropBoxManager dbm = (DropBoxManager) app.getSystemService(DropBoxManager.class);
        DropBoxManager.Entry e = dbm.getNextEntry(tag, 0);
        // Returns only the first entry of the tag, up to 4096 characters of its text.
        return e == null ? null : e.getText(4096);
    }
}
