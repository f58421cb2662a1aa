/*
 * Checks whether a data connection can reach outside servers, and on debuggable builds records
 * diagnostic logs around a suspected data stall. detectDatalink walks the HTTP, socket and ping
 * server lists in order, and each probe goes through safeDetection, which first checks the
 * connection and then runs pingTest, httpTest or socketTest. continousPing repeats pings under a
 * PingConfig and counts passes into a PingResult. startLog and stopLog form a pair joined by a
 * token: startLog snapshots command output into a buffer and starts tcpdump through the network
 * management service, and stopLog stops it, then either writes the buffer out or deletes the
 * capture file.
 */
package com.motorola.bach.modemstats;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import com.motorola.android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One shared instance holds per-token log state; most helpers are static and keep no state.
 */
public class DataStallDetectUtils {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Pairs the command output captured when a capture starts with the capture file name, so
     * stopLog can finish or discard both.
     */
    private class IplogInfo {
        ByteArrayOutputStream iplogBuff = null;
        String pcapFileName = null;

        IplogInfo(ByteArrayOutputStream iplogBuff,String pcapFileName){
            this.iplogBuff = iplogBuff;
            this.pcapFileName = pcapFileName;
        }
    }
    /**
     * Log recording runs on every build type except "user"; startLog, stopLog and the extra ping
     * in detectDatalink all check this flag.
     */
    final static boolean mNeedRecordLog = !Build.TYPE.equals("user");
    static DataStallDetectUtils instance = new DataStallDetectUtils();

    static DataStallDetectUtils getInstance() {
        return instance;
    }

    /**
     * Run once when a capture starts; each entry goes to Runtime.exec, which splits it on spaces
     * without a shell.
     */
    final private static String[] IP_CMDLINE = {
        "getprop",
        "ip addr",
        "ip route",
        "ip -f inet6 route",
        "ip rule",
        "ps",
        "cat /proc/net/xt_qtaguid/iface_stat_all"
    };

    final private static String[] IP_ROOTCMD = {
        "iptables -L -v",
    };

    //<Token: TcpdumpLog>
    final private ConcurrentHashMap<Integer, IplogInfo> iplogInfoMap =
            new ConcurrentHashMap<Integer, IplogInfo>();

    // returns 0 if the link works, 1 if it fails, -1 if data got disconnected
    static int detectDatalink(int networkType, String[] httpServers, String[] pingServers,
            String[] socketServers) {
        // When the property forces a stall, forceFail stops every loop from breaking early, so
        // every server in every list is tried, and the result is still forced to 1. Otherwise a
        // result of 0 or -1 ends the search; -1 means the link dropped and also skips the later
        // lists.
        String[] serverList;
        int ret = 1;
        boolean forceFail = false;

        if(SystemProperties.getInt("mot.dsdetect.forcestall", 0) == 1){
            Log.i("ModemStatsDSDetect","force result to fail");
            forceFail = true;
        }
        //Try each of the configured http servers
        if (httpServers != null) {
            serverList = httpServers;
            for (String server : serverList) {
                ret = safeDetection(networkType, 1, server);
                if (ret != 1 && forceFail == false) {
                    break;
                }
            }
        }
        //Try each of the configured socket servers
        if (ret == 1 || forceFail == true) {
          if (socketServers != null) {
              Log.i("ModemStatsDSDetect","socketServers.length=" + socketServers.length);
                serverList = socketServers;
                for (String server : serverList) {
                    ret = safeDetection(networkType, 2, server);
                    if (ret != 1 && forceFail == false) {
                        break;
                    }
                }
            }
        }
        //Try each of the configured ping servers
        if (ret == 1 || forceFail == true) {
            if (pingServers != null) {
                serverList = pingServers;
                for (String server : serverList) {
                    ret = safeDetection(networkType, 0, server);
                    if (ret != 1 && forceFail == false) {
                        break;
                    }
                }
            }
        }
        if(forceFail == true){
            ret = 1;
        }
        //record  the test result
        Log.i("ModemStatsDSDetect", "detect result, test link " + (ret
                != 1 ? "success" : "fail"));
        // On a failed check, one extra ping to the strict server runs only so its outcome reaches
        // the log; its result does not change ret.
        if (mNeedRecordLog && ret == 1) {
            // no matter which test it selects, using strict server check again to record log
            pingTest(2, getPingServer(), 20);
        }
        return ret;
    }

    /**
     * Ping settings used by continousPing. timeout is seconds per ping, passed to ping -w, and
     * totalTimeout is seconds for the whole series. The defaults apply until parse overwrites
     * them.
     */
    static class PingConfig{
        final static String DEFAULT_PING_SERVER = "8.8.8.8";
        final static int DEFAULT_PING_TIMEOUT = 5;
        final static int DEFAULT_PING_TOTALTIMEOUT = 60;
        final static int DEFAULT_PING_TOTALNUM = 15;
        final static int DEFAULT_PING_EXPNUM = 10;

        String objServer;
        int timeout;
        int totalTimeout;
        int totalNum;
        int passNumExpected;
        PingConfig(){
            resetToDefault();
        }
        void resetToDefault(){
            this.objServer = getPingServer();
            this.timeout = DEFAULT_PING_TIMEOUT;
            this.totalTimeout = DEFAULT_PING_TOTALTIMEOUT;
            this.totalNum = DEFAULT_PING_TOTALNUM;
            this.passNumExpected = DEFAULT_PING_EXPNUM;
        }

        /**
         * Reads up to six '|'-separated fields: an enable flag, server, timeout, totalTimeout,
         * totalNum and passNumExpected. Fields beyond the sixth are ignored, and missing ones keep
         * their current values. For example "1|host|5|30" sets the server, a 5 s timeout and a 30
         * s total, and keeps the counts.
         */
        boolean parse(String pingparams){
            Log.d("ModemStatsDSDetect","parse ping config:" + pingparams);
            //split
            String[] params = pingparams.split("\\|");
            // split drops trailing empty strings, so an input made only of '|' gives length 0,
            // while "" gives one empty field that then fails as a number.
            if(params.length == 0){
                return false;
            }
            //assign values
            try{
                for(int i = 0; i < params.length; i++){
                    switch(i){
                        case 0:
                            // A first field of 0 disables the config and returns false before any
                            // later field is read.
                            if(Integer.valueOf(params[i]).intValue() != 0){
                                //continue
                            } else {
                                return false;
                            }
                            break;
                        case 1:
                            this.objServer = params[i];//string
                            break;
                        case 2:
                            this.timeout = Integer.valueOf(params[i]);
                            break;
                        case 3:
                            this.totalTimeout = Integer.valueOf(params[i]);
                            break;
                        case 4:
                            this.totalNum = Integer.valueOf(params[i]);
                            break;
                        case 5:
                            this.passNumExpected = Integer.valueOf(params[i]);
                            break;
                    }
                }
            } catch(NumberFormatException e){
                Log.e("ModemStatsDSDetect","parse ping config fail, e=" + e);
                return false;
            }
            return true;
        }
    }

    // the strict ping server: 8.8.8.8 unless mot.dsdetect.pingserver names another
    static String getPingServer() {
        return SystemProperties.get("mot.dsdetect.pingserver", PingConfig.DEFAULT_PING_SERVER);
    }

    /**
     * Counts from the last continousPing run: attempts made and pings counted as passed.
     */
    static class PingResult{
        int totalNum;
        int passedNum;
        PingResult(){
            resetResult();
        }
        void resetResult(){
            this.totalNum = 0;
            this.passedNum = 0;
        }
    }

    /**
     * Pings cfg.objServer up to totalNum times and stops early once passNumExpected passes are
     * counted, the link drops (-1), or the total time runs out. With the defaults, ten passes in
     * the first twelve attempts return 0 with totalNum 12 and passedNum 10.
     */
    static int continousPing(PingConfig cfg, PingResult result){
        if(result == null){
            result = new PingResult();
        }
        long startTime = System.currentTimeMillis();
        long deadTime = startTime + cfg.totalTimeout*1000;

        //debug only settings
        int fakeSuccessNum = SystemProperties.getInt("mot.dsdetect.moreping.fake", -1);
        if(fakeSuccessNum < 0){
            fakeSuccessNum = cfg.passNumExpected;
        } else {
            Log.d("ModemStatsDSDetect","force max success number to " + fakeSuccessNum);
        }

        result.resetResult();
        int pingret = 1;
        int succNum = 0;
        int curNum = 1;
        for(curNum = 1; curNum <= cfg.totalNum; curNum++){
            pingret = safeDetection(ConnectivityManager.TYPE_MOBILE, 0, cfg.objServer, cfg.timeout);
            long endTime = System.currentTimeMillis();
            if(pingret == -1){
                break;
            }
            if(pingret == 0){
                if(succNum < fakeSuccessNum){
                    succNum++;
                } else {
                    pingret = 1;
                }
            }
            if(succNum >= cfg.passNumExpected){
                break;
            }
            // Past the deadline the series passes only if every attempt so far passed. For
            // example, 4 passes in 5 attempts returns 1.
            if(endTime > deadTime){
                if(succNum == curNum){
                    pingret = 0;
                } else {
                    pingret = 1;
                }
                break;
            }
        }
        // When the loop runs to the end, curNum is totalNum + 1, so min keeps the count at
        // totalNum. Without an early break, the return value is that of the last attempt.
        result.totalNum = Math.min(curNum, cfg.totalNum);
        result.passedNum = succNum;
        return pingret;
    }

    /**
     * Probes with the default 20 second ping timeout. The timeout only affects ping; HTTP and
     * socket probes do not take it.
     */
    static int safeDetection(int networkType, int testType, String objServerAddr) {
        return safeDetection(networkType,
                testType,
                objServerAddr,
                20);
    }

    // testType: 0 ping, 1 http, 2 socket
    static int safeDetection(int networkType, int testType, String objServerAddr, int timeout) {
        // Gives -1 without probing when DataStallDetect.isDataConnected reports the network down,
        // 0 when the chosen probe passes, and 1 otherwise. An unknown testType runs no probe and
        // counts as a failure.
        int retval;
        boolean testRlt = false;

        if (!DataStallDetect.isDataConnected(networkType)) {
            if (DEBUG) {
                Log.d("ModemStatsDSDetect", "Data Disconnected or switched in the middle of test");
            }
            return -1;
        }
        long startTime = System.currentTimeMillis();

        if (testType == 0)
            testRlt = pingTest(1, objServerAddr, timeout);
        else if (testType == 2)
            testRlt = socketTest(1, objServerAddr);
        else if (testType == 1)
            testRlt = httpTest(1, objServerAddr);

        long duringTime = System.currentTimeMillis() - startTime;
        Log.w("ModemStatsDSDetect", "duringTime = " + duringTime);

        //If a test fails fast, like Internet not available or rejected by remote
        //server, sleep some time here to lower the test frequency.
        if ( duringTime < 1000 && (testRlt == false) ){
            SystemClock.sleep(2 * 1000);
        }

        if (testRlt == true) {
            retval = 0;
        } else {
            retval = 1;
        }
        return retval;
    }

    // record logs by tcpdump if target is for debug version
    // caller should save the token, and later call stopLog(token)
    int startLog() {
        // Uses whichever network type DataStallDetect reports as active at the time of the call.
        int networkType = DataStallDetect.getCurrentActiveNetworkType();
        return startLog(networkType);
    }

    /**
     * Returns -1, with nothing started, when recording is off, the type is TYPE_NONE or tcpdump
     * fails to start. The command snapshot is taken before the capture starts and is kept only
     * when a token comes back.
     */
    int startLog(int networkType) {
        int token = -1;

        if (!mNeedRecordLog) {
            return token;
        }
        if (networkType == ConnectivityManager.TYPE_NONE) {
            return token;
        }
        // record ip log
        ByteArrayOutputStream iplogBuff = new ByteArrayOutputStream();
        iplog(iplogBuff, IP_CMDLINE);

        String pcapFileName = LogFileManager.getNewTcpdumpLogName(networkType);
        token = startTcpdump(pcapFileName);
        if (token != -1) {
            // The token is also handed to ModemStatsPreferences alongside the in-memory map, and
            // stopLog removes it from both.
            ModemStatsPreferences.getInstance().addTcpdumpToken(token);
            iplogInfoMap.put(token,new IplogInfo(iplogBuff, pcapFileName));
        }
        return token;
    }
    /**
     * needSave true appends a fresh interface counter snapshot and writes the whole buffer to the
     * IP log. False deletes the capture file. A negative or unknown token does nothing beyond
     * stopping the capture.
     */
    void stopLog(int token, boolean needSave) {
        if (!mNeedRecordLog) {
            return;
        }
        IplogInfo iplogInfo = null;
        if (token >= 0) {
            stopTcpdump(token);
            ModemStatsPreferences.getInstance().removeTcpdumpToken(token);
            iplogInfo = iplogInfoMap.remove(token);
        }
        if (iplogInfo == null)
            return;

        if (iplogInfo.iplogBuff != null) {
            if (needSave) {
                //only save iface_stat_all
                final String[] iplog_cmdline = {"cat /proc/net/xt_qtaguid/iface_stat_all"};
                iplog(iplogInfo.iplogBuff, iplog_cmdline);
                recordIpLog(iplogInfo.iplogBuff);
            }
            try {
                iplogInfo.iplogBuff.close();
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
        if (needSave == false && iplogInfo.pcapFileName != null) {
            if (DEBUG)
                Log.d("ModemStatsDSDetect","data stall detect pass, delete the tcpdump log");
            File f = new File(iplogInfo.pcapFileName);
            if (f.exists() == true) {
                f.delete();
            }
        }
    }

    /**
     * Maps the stall type name from DataStallBase, ignoring case, to a code: PingFailure 3,
     * FwInitiated 2, LinkLost 1, anything else 0.
     */
    static int getDataStallStartType() {
        String AppDSType = DataStallBase.getCurrentDataStallType();
        int type;
        Log.i("ModemStatsDSDetect", "getDataStallStartType:" + AppDSType);
        if ("PingFailure".equalsIgnoreCase(AppDSType)) {
            type = 3;
        } else if ("FwInitiated".equalsIgnoreCase(AppDSType)) {
            type = 2;
        } else if ("LinkLost".equalsIgnoreCase(AppDSType)) {
            type = 1;
        } else {
            // if user initiated or unknown reason, return unknown (0)
            type = 0;
        }
        return type;
    }

    /**
     * Runs the system ping command with one packet and a deadline of timeout seconds, up to
     * pingCount times, and stops at the first exit code 0. A null address runs nothing and gives
     * false. Any exception, including an interrupted wait, counts as that attempt failing.
     */
    static boolean pingTest(int pingCount, String objServerAddr, int timeout) {

        boolean pingStatus = false;
        int ret = -1;

        for (int i = 0; i < pingCount; i++) {
            try {
                if (DEBUG) {
                    Log.v("ModemStatsDSDetect", "Ping " + objServerAddr + " for " + timeout + "s");
                }
                if (objServerAddr != null) {
                    String cmd = "ping -c 1 -w " + timeout + " " + objServerAddr;
                    Process p = Runtime.getRuntime().exec(cmd);
                    ret = p.waitFor();
                    // The process has already exited after waitFor; destroy releases its resources
                    // before the next attempt.
                    p.destroy();

                    if (ret == 0) {
                        pingStatus = true;
                        Log.w("ModemStatsDSDetect","Ping succeeded");
                        break;
                    } else {
                        Log.w("ModemStatsDSDetect","Ping failed for " + objServerAddr);
                    }
                }
            }
            catch (IOException e) {
                Log.w("ModemStatsDSDetect","Ping test failed: IOException");
            }
            catch ( Exception e) {
                Log.w("ModemStatsDSDetect","Exception trying to ping");
            }
        }

        return pingStatus;
    }

    /**
     * Only status 200 counts as a pass, so any other status, including redirects, fails. The
     * client is shut down only when execute returns without throwing.
     */
    static boolean httpTest(int httpCount, String targetUrl) {
        boolean httpStatus = false;

        for (int i = 0; i < httpCount; i++) {
            try {
                Log.i("ModemStatsDSDetect", "Http Test " + targetUrl);
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(targetUrl);
                HttpResponse response = client.execute(request);
                if(response.getStatusLine().getStatusCode() == 200 )
                    httpStatus = true;
                client.getConnectionManager().shutdown();
            }
            catch (IOException e) {
                Log.w("ModemStatsDSDetect","HTTP test failed: IOException");
            }
            catch (Exception e) {
                Log.w("ModemStatsDSDetect","Exception on trying HTTP request");
            }

            if (httpStatus == true) {
                Log.w("ModemStatsDSDetect","HTTP test succeeded");
                break;
            } else {
                Log.w("ModemStatsDSDetect","HTTP test failed");
            }
        }
        return httpStatus;
    }

    /**
     * Expects "host:port" and fails at once without a colon. Each attempt resolves the host and
     * connects to its first IPv4 address. If the host has no IPv4 address, the attempt fails
     * without an exception. The socket is closed in finally even after success, so only the
     * connect is tested.
     */
    private static boolean socketTest(int socketcount, String destaddr) {

        String[] strAry;
        String host, port;
        boolean socketStatus = false;
        Socket testSocket = null;

        if (destaddr != null && destaddr.indexOf(":")>= 0) {
            strAry = destaddr.split(":");
            host = strAry[0];
            port = strAry[1];

            for (int i = 0; i < socketcount; i++) {
                Log.i("ModemStatsDSDetect", "Socket test " + destaddr
                        + ", try time = " + i);
                try {
                    // connect to the first IPv4 address of the host
                    InetAddress ipv4Address = null;
                    testSocket = new Socket();
                    InetAddress[] ipList = InetAddress.getAllByName(host);
                    for(InetAddress item:ipList){
                        if(item instanceof Inet4Address){
                            ipv4Address = item;
                            break;
                        }
                    }

                    if(ipv4Address!=null){
                        Log.i("ModemStatsDSDetect","choose this ip:"+ipv4Address.getHostAddress());
                        // A port that is not a number throws NumberFormatException here, and it is
                        // logged as an ordinary failure.
                        testSocket.connect(new InetSocketAddress(ipv4Address.getHostAddress(),Integer.parseInt(port)));
                        socketStatus = true;
                        break;
                    }
                } catch (NumberFormatException e) {
                    Log.w("ModemStatsDSDetect","Socket test failed : " + e.getMessage());
                } catch (UnknownHostException e) {
                    Log.w("ModemStatsDSDetect","Socket test failed : " + e.getMessage());
                } catch (IOException e) {
                    Log.w("ModemStatsDSDetect","Socket test failed : " + e.getMessage());
                } finally {
                    try {
                        if (testSocket != null) testSocket.close();
                    } catch (IOException ie) {
                        Log.w("ModemStatsDSDetect","Socket failed to close : " + ie.getMessage());
                    }
                }
            }
            return socketStatus;
        } else {
            return false;
        }
    }

    /**
     * Writes the whole buffered command output to the stream from LogFileManager; a null stream
     * means nothing is written.
     */
    private static void recordIpLog(ByteArrayOutputStream in) {
        BufferedOutputStream out = null;
        try {
            out = LogFileManager.getIpLogOutputStream();
            if (out == null) {
                return;
            }
            byte[] inBytes = in.toByteArray();
            out.write(inBytes,0, inBytes.length);
            out.flush();
            if (DEBUG)
                Log.d("ModemStatsDSDetect","recorded ip log");
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                System.err.println(e.getMessage());
            }
        }
    }

    /**
     * Appends a timestamp framed by blank lines, then each command's standard output in order.
     * Standard error is not captured. A null buffer or an empty list returns before anything runs.
     */
    public static void iplog(ByteArrayOutputStream out, String[] cmdlines) {
        if (DEBUG)
            Log.d("ModemStatsDSDetect","Start iplog...");

        BufferedInputStream in;
        Runtime r = Runtime.getRuntime();
        if (out == null || cmdlines.length == 0) {
            return;
        }

        try {
             String timestamp = getDateTime();
             out.write("\n\n\n".getBytes());
             out.write(timestamp.getBytes());
             out.write("\n\n\n".getBytes());

            for (int i = 0; i < cmdlines.length; i++) {
                // An exec failure jumps to the outer catch and skips the remaining commands, while
                // a read failure only skips the rest of this command's output.
                Process p = r.exec(cmdlines[i]);
                if(DEBUG)
                    Log.v("ModemStatsDSDetect","Cmd " + cmdlines[i] + " exceuted!");
                try {
                    in = new BufferedInputStream(p.getInputStream());
                    int len = -1;
                    while ((len = in.read()) != -1) {
                        out.write(len);
                    }
                    out.flush();
                    if(p.getInputStream()!=null){
                        p.getInputStream().close();
                    }
                    if (in != null) {
                        in.close();
                    }

                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
                p.destroy();
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    private static final String getDateTime() {
        // Local time with date and time joined by an underscore, used as a separator in the
        // captured output.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        return df.format(new Date());
    }

   /**
    * Returns -1 when there is no file name, when LogFileManager.compressLog() is false, or when
    * the service call fails. Otherwise it returns the token the service gives for the started
    * capture, which a later stop call needs.
    */
   private static int startTcpdump(String fullFileName) {
        int token=-1;
        if(fullFileName == null || !LogFileManager.compressLog()){
            return token;
        }
        IBinder b = ServiceManager.getService("network_management");
        INetworkManagementService service = INetworkManagementService.Stub.asInterface(b);
        try {
            // The command text goes to the network management service, which runs the capture on
            // this process's behalf.
            token=service.runIpLogCmd("tcpdump start any 0 " + fullFileName + " 3000");
            if(token<0) {
                Log.e("ModemStatsDSDetect","tcpdump is failed in kernel.");

            }
            else {
                if(DEBUG) {
                    Log.v("ModemStatsDSDetect","tcpdump logging is started! token="+token);
                }
            }
        } catch (RemoteException e){
            token=-1;
            Log.e("ModemStatsDSDetect","tcpdump is failed in kernel."+e);

        } catch (IllegalStateException e) {
            token=-1;
            Log.e("ModemStatsDSDetect","tcpdump is failed most likely due to tcpdump is still running."+e);
        }
        return token;
    }

    /**
     * Sends the stop command for the token; negative tokens are rejected before the service is
     * looked up.
     */
    private static void stopTcpdump(int token) {
        if(token<0) {
            Log.e("ModemStatsDSDetect","stopTcpdump:token is invalid:"+token);
            return;
        }
        IBinder b = ServiceManager.getService("network_management");
        INetworkManagementService service = INetworkManagementService.Stub.asInterface(b);
        try {


            if(DEBUG)
                Log.v("ModemStatsDSDetect","stopTcpdump, token="+token);
            token=service.runIpLogCmd("tcpdump stop " + token);
            if(DEBUG) {
                Log.v("ModemStatsDSDetect","tcpdump logging is stopped!");
            }

        } catch (RemoteException e){
            Log.e("ModemStatsDSDetect","tcpdump is failed in kernel."+e);

        }
    }

    /**
     * Sends an ordered broadcast addressed explicitly to ModemStatsReceiver in this package, with
     * no receiver permission required.
     */
    public static void keepAlive(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, ModemStatsReceiver.class);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * The type codes match safeDetection's test types: 0 ping, 1 HTTP, 2 socket. Any other code
     * returns null, which detectDatalink treats as an empty list and skips.
     */
    public static String[] getServers(int serverType, Context context) {
        String[] rtnStringArray = null;
        switch (serverType){
            case 0:
                rtnStringArray = context.getResources().getStringArray(R.array.ping_server);
                break;
            case 1:
                rtnStringArray = context.getResources().getStringArray(R.array.http_server);
                break;
            case 2:
                rtnStringArray = context.getResources().getStringArray(R.array.socket_server);
                break;
            default:
            break;

        }
        return rtnStringArray;
    }
}
