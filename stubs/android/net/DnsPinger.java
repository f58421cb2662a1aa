/*
 * Stand-in for the platform's DNS pinger (not part of Android 15): it sends one real DNS query to
 * the given server and posts EVENT_DNS_PING_RESULT to the caller's handler, with the ping id in
 * arg1 and the response time in ms in arg2, negative on failure.
 */
package android.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class DnsPinger extends Handler {
    public static final int EVENT_DNS_PING_RESULT = 327680;
    private static final String DEFAULT_HOST = "www.android.com";
    private static final Random sRandom = new Random();

    private final Context mContext;
    private final String mTag;
    private final Handler mTarget;
    private int mNextId = 0;

    /**
     * The connectionType argument is ignored in this stub, unlike the platform DnsPinger, which
     * rejects an invalid network type and reads the DNS servers of that type's link.
     */
    public DnsPinger(Context context, String tag, Looper looper, Handler target, int connectionType) {
        super(looper);
        mContext = context;
        mTag = tag;
        mTarget = target;
    }

    /** The DNS servers of the active network. */
    public List<InetAddress> getDnsList() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        // With no link properties, or no DNS servers on the link, this stub returns an empty list,
        // while the platform class falls back to its configured default DNS server.
        return lp == null ? new ArrayList<InetAddress>() : lp.getDnsServers();
    }

    public int pingDnsAsync(InetAddress dns, int timeout, int delay) {
        return pingDnsAsyncExt(dns, DEFAULT_HOST, timeout, delay);
    }

    public int pingDnsAsyncExt(final InetAddress dns, final String host, final int timeout,
            int delay) {
        final int id = ++mNextId;
        postDelayed(new Runnable() {
            public void run() {
                int time = ping(dns, host, timeout);
                mTarget.sendMessage(mTarget.obtainMessage(EVENT_DNS_PING_RESULT, id, time));
            }
        }, delay);
        return id;
    }

    private int ping(InetAddress dns, String host, int timeout) {
        int queryId = sRandom.nextInt(0x10000);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            byte[] query = query(queryId, host);
            long start = SystemClock.elapsedRealtime();
            socket.send(new DatagramPacket(query, query.length, dns, 53));
            byte[] buf = new byte[512];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            socket.receive(reply);
            // a reply must carry the query's id and the response flag
            if (reply.getLength() >= 12 && ((buf[0] & 0xff) << 8 | (buf[1] & 0xff)) == queryId
                    && (buf[2] & 0x80) != 0) {
                return (int) (SystemClock.elapsedRealtime() - start);
            }
        } catch (Exception e) {
            Log.w(mTag, "DNS ping to " + dns + " failed: " + e);
        }
        return -1;
    }

    private static byte[] query(int id, String host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // header: id, recursion desired, one question
        out.write(id >> 8);
        out.write(id);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(1);
        for (int i = 0; i < 6; i++) {
            out.write(0);
        }
        for (String label : host.split("\\.")) {
            byte[] bytes = label.getBytes();
            out.write(Math.min(bytes.length, 63));
            out.write(bytes, 0, Math.min(bytes.length, 63));
        }
        // end of name, type A, class IN
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(1);
        return out.toByteArray();
    }
}
