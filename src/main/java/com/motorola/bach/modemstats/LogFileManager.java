/*
 * Keeps one log folder under the app's files dir. It hands out paths for new capture files named
 * by network type and time, and opens an appending stream to a single ip log. compressLog gzips
 * every plain file in the folder into a timestamped .gz. archiveLog runs compressLog first, then
 * packs every .gz into a new zip in the archive subfolder. An original file is deleted only after
 * its copy has been written and closed. Every public method is synchronized on the class, so these
 * steps never interleave with one another.
 */
package com.motorola.bach.modemstats;

import android.app.ActivityThread;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the tcpdump captures and the ip log of data stall detection in one log folder of the
 * app's files. Earlier captures are gzipped before a new one starts, and the gzipped logs are
 * packed into one zip of the archive folder when storage is mounted or unmounted.
 */
public class LogFileManager {
    private static final String TAG = "ModemStatsLogFile";
    /**
     * The name never changes, so every stream appends to the same file until compressLog moves its
     * contents into a .gz and deletes it.
     */
    private static final String IPLOG_NAME = "iplog.txt";

    /** The log folder, made when missing; null when it can't be made. */
    private static File getLogDir() {
        File dir = new File(ActivityThread.currentApplication().getFilesDir(), "datastall_log");
        // An existing folder is reused; mkdirs also creates missing parents. If it fails, each
        // public method returns its failure value.
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    private static String now() {
        // A fresh formatter on each call means no formatter state is shared. Locale.US keeps the
        // digits ASCII, and the milliseconds keep two names made in the same second apart.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** The full path of a new capture, named by network type and time; null with no folder. */
    public static synchronized String getNewTcpdumpLogName(int networkType) {
        File dir = getLogDir();
        if (dir == null) {
            return null;
        }
        // ConnectivityManager names TYPE_MOBILE as MOBILE, so a mobile capture becomes
        // tcpdump_mobile_<time>.pcap, the prefix the tests check.
        String type = ConnectivityManager.getNetworkTypeName(networkType).toLowerCase(Locale.US);
        // Only the path is returned; nothing is created on disk here.
        return new File(dir, "tcpdump_" + type + "_" + now() + ".pcap").getPath();
    }

    /** An appending stream to the ip log, or null when it can't be opened. */
    public static synchronized BufferedOutputStream getIpLogOutputStream() {
        File dir = getLogDir();
        if (dir == null) {
            return null;
        }
        try {
            // Append mode lets the log grow across detections. The caller owns the stream and must
            // close it.
            return new BufferedOutputStream(new FileOutputStream(new File(dir, IPLOG_NAME), true));
        } catch (IOException e) {
            Log.w(TAG, "can't open ip log: " + e);
            return null;
        }
    }

    /** Gzips the earlier captures and ip log; true when the log folder is usable. */
    public static synchronized boolean compressLog() {
        File dir = getLogDir();
        if (dir == null) {
            return false;
        }
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and that is treated as an empty folder.
        for (File f : files == null ? new File[0] : files) {
            // Directories such as archive and files already ending in .gz are skipped, so repeated
            // calls never compress a file twice.
            if (f.isFile() && !f.getName().endsWith(".gz")) {
                // The time suffix keeps a later iplog.txt from overwriting an earlier
                // iplog.txt.<time>.gz.
                File gz = new File(dir, f.getName() + "." + now() + ".gz");
                try (InputStream in = new FileInputStream(f);
                        OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
                    copy(in, out);
                } catch (IOException e) {
                    Log.w(TAG, "can't compress " + f + ": " + e);
                    // The partial .gz is removed and the original is kept, so a later call retries
                    // it.
                    gz.delete();
                    continue;
                }
                // This runs only after try-with-resources has closed the GZIP stream, which writes
                // the gzip trailer.
                f.delete();
            }
        }
        // This returns true even if some files failed to compress; it reports only whether the
        // folder is writable.
        return dir.canWrite();
    }

    /** Packs the compressed logs into one zip of the archive folder. */
    public static synchronized void archiveLog() {
        // Compressing first means any plain logs are also packed. A false result means there is no
        // writable folder.
        if (!compressLog()) {
            return;
        }
        File dir = getLogDir();
        File[] logs = dir.listFiles((d, name) -> name.endsWith(".gz"));
        File archiveDir = new File(dir, "archive");
        // With no .gz files, no empty zip is created.
        if (logs == null || logs.length == 0 || (!archiveDir.isDirectory() && !archiveDir.mkdirs())) {
            return;
        }
        File zip = new File(archiveDir, "datastall_" + now() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : logs) {
                // Each entry keeps the .gz name and holds the gzip data unchanged.
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.w(TAG, "can't archive logs: " + e);
            // The partial zip is removed, and the .gz files stay for the next archive.
            zip.delete();
            return;
        }
        // The .gz files are deleted only after the zip stream has closed without error.
        for (File f : logs) {
            f.delete();
        }
        Log.d(TAG, "archived " + logs.length + " logs to " + zip);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read signals end of stream. The callers close both streams.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
