/*
 * Tracks Wi-Fi data stalls reported by broadcast: it snapshots the connection when a stall starts,
 * then after a delay reconfirms it with a ping test on a background handler thread before
 * publishing check-in events. A positive stall notification creates a WifiDataStallData record and
 * arms an elapsed-realtime alarm. The alarm posts message 1 to WifiStatsHandler, and the isDataOk
 * result comes back as a ping-completed broadcast that logs the stall and may trigger
 * reassociation. A recovery notification, a disconnect, Wi-Fi being turned off or shutdown logs or
 * drops the pending record and cancels the alarm. Connect and disconnect broadcasts keep the
 * connection-time totals used in the reports.
 */
package com.motorola.bach.modemstats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.NetworkUtils;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.motorola.adam.AdamUtils;
import com.motorola.android.provider.CheckinEvent;

import java.util.Date;

public class WifiStatService extends Service {

	private static final boolean DEBUG = Build.IS_DEBUGGABLE;
	private static final String TAG = "WifiStatService";
	private WifiManager mWifiManager;
	private static final String INTENT_TIME_TO_REPORT_STALL_ALARM = "com.motorola.bach.modemstats.data-stall-wifi-fw-report-delay-expired";

    private static final String ACTION_PING_TEST_COMPLETED = "com.motorola.bach.modemstats.PING_TEST_DONE";
    private static final String EXTRA_PING_TEST_STATUS = "com.motorola.bach.modemstats.PING_STATUS";

	private static final String WIFI_DATA_STALL_NOTIFICATION_INTENT = "com.motorola.internal.intent.action.WIFI_DATA_STALL_NOTIFICATION";

	/**
	 * Current stall record. It is created by startDataStall on a positive notification and cleared
	 * when a stall is logged as not-in-stall or on recovery; after a confirmed upload it stays set
	 * so later notifications start no new record.
	 */
	private WifiDataStallData mDataStallInfo = null;

	class WifiDataStallData {
		String mSsid;
		String mBssid;
		int mRssi;
		String mIpv4Addr;
		String mDns;
		String mGwAddr;
		/**
		 * Set only after a confirmed stall was published; logWifiDataStall does nothing while it
		 * is true.
		 */
		boolean isUploaded;
		/**
		 * elapsedRealtime when the record was created; compared with the recovery time and later
		 * copied to mLastStallTime.
		 */
		long mTime;
		/**
		 * 1 if the screen was on when the stall began, else 0.
		 */
		int mDisplayOn;
		boolean gwPingStatus;
		boolean dnsPingStatus;

		WifiDataStallData() {
			isUploaded = false;
		}
	}

	private static final String WIFI_REPORT_VERSION_DEFAULT = "0.1";
	private long mTotalWifiUpTime = 0;
	private long wifiTurnOntime = 0;
	/**
	 * elapsedRealtime of the latest move into CONNECTED; on DISCONNECTED its span is added to
	 * mWifiTotalConnectedTime and it is reset to 0.
	 */
	private long mWifiConnectTime = 0;
	private long mLastDataOkreportTime;
	private boolean mDisplayState = true;
	/**
	 * Start time of the last logged stall; 0 means none yet, which is reported as a gap of -1.
	 */
	private long mLastStallTime = 0;
	private long mWifiTotalConnectedTime = 0;
	private NetworkInfo.State mLastWifiConnectState = NetworkInfo.State.UNKNOWN;
	ModemStatsUtils mModemStatsUtils;
	/**
	 * Gateway and DNS ping results from the cause bits of the latest stall notification, reset to
	 * true on recovery and copied into each new record.
	 */
	private boolean mGwPingStatus = true;
	private boolean mDnsPingStatus = true;
	ConnectivityManager mCm = null;
	private WifiStatsHandler mStatsHandler;

	private static final String[] PING_SERVER = { "mtalk.google.com",
			"www.google.com", "www.baidu.com" };
	private static final String[] HTTP_SERVER = { "http://www.google.com",
			"http://www.baidu.com" };

	private boolean mAdamEnabled = SystemProperties.getBoolean(
			"persist.radio.adam", false);
	private String mVersion;
	/**
	 * Set in init, so the "time after turn on" field measures from service creation.
	 */
	private long mWifiEnabledTime;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		init();
	}

	/**
	 * A record that exists but was never uploaded gets a driver DXE snapshot dump. Quitting the
	 * looper ends the worker thread, so a queued ping test is dropped.
	 */
	public void onDestroy() {
		cancelDataStallReportTimerAlarm();
		unregisterForNotifications();
		if (mDataStallInfo != null && !mDataStallInfo.isUploaded) {
			WifiStatUtils.setDetailedDriverLogging(this, false, true);
		} else {
			WifiStatUtils.setDetailedDriverLogging(this, false, false);
		}
		mStatsHandler.getLooper().quit();
		if (DEBUG)
			Log.d(TAG, "OnDestroy");
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startid) {
		if (DEBUG)
			Log.d(TAG, "OnStartCommand");
		// START_STICKY lets the system restart the service after it is killed; the intent is not
		// used.
		return START_STICKY;
	}

	/**
	 * The handler and utils must exist before the receiver is registered, because any broadcast
	 * may use them; that is why registration comes last.
	 */
	public void init() {
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mVersion = SystemProperties.get("metrics.wifi.version",
				WIFI_REPORT_VERSION_DEFAULT);
		if (DEBUG)
			Log.v(TAG, "on init new");

		mWifiEnabledTime = SystemClock.elapsedRealtime();
		HandlerThread workThread = new HandlerThread("wifi_stat_handler",
				Process.THREAD_PRIORITY_BACKGROUND);
		workThread.start();

		mStatsHandler = new WifiStatsHandler(workThread.getLooper());

		mModemStatsUtils = ModemStatsUtils.getInstance(this);
		ModemStatsPreferences.getInstance().setContext(this);
		registerForNotifications();
	}

	private void registerForNotifications() {

		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);

		if (filter != null && mReceiver != null) {

			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			filter
					.addAction(WIFI_DATA_STALL_NOTIFICATION_INTENT);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
			filter.addAction(INTENT_TIME_TO_REPORT_STALL_ALARM);
            filter.addAction(ACTION_PING_TEST_COMPLETED);
			// Priority only affects ordered broadcasts; here it ranks this receiver above
			// receivers with lower priority.
			filter.setPriority(100);
			registerReceiver(mReceiver, filter);
		}
	}

	private void unregisterForNotifications() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
				if (DEBUG)
					Log.v(TAG,
							"receive intent " + Intent.ACTION_SHUTDOWN);

				// On shutdown the pending record is logged at once as not-in-stall, with no ping
				// recheck.
				if (mDataStallInfo != null) {
					confirmAndLogDataStall(false);
					cancelDataStallReportTimerAlarm();
				}

			} else if (WIFI_DATA_STALL_NOTIFICATION_INTENT
					.equals(intent.getAction())) {
				if (DEBUG)
					Log.v(TAG,
							"receive intent "
									+ WIFI_DATA_STALL_NOTIFICATION_INTENT);
				mModemStatsUtils.onDataStall();
				handleDataStallNotification(intent);
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent
					.getAction())) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_UNKNOWN);
				switch (wifiState) {
				case WifiManager.WIFI_STATE_DISABLED:
					if (mDataStallInfo != null) {
						confirmAndLogDataStall(false);
						cancelDataStallReportTimerAlarm();
					}
					if (DEBUG)
						Log.v(TAG, "Stopping WifiStatservice");
					// Stopping the service runs onDestroy, which unregisters the receiver and
					// quits the worker thread.
					WifiStatService.this.stopSelf();
					break;
				default:
					break;
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent
					.getAction())) {
				if (DEBUG) {
					Log.v(TAG,
							"WifiManager.NETWORK_STATE_CHANGED_ACTION");
				}

				NetworkInfo networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Edge detection: only a move from a non-connected state into CONNECTED sets the
                // start time, so repeated CONNECTED broadcasts do not reset it.
                if (mLastWifiConnectState != NetworkInfo.State.CONNECTED
                      && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    mWifiConnectTime = now();
                }
                mLastWifiConnectState = networkInfo.getState();
				if (networkInfo != null) {
					switch(networkInfo.getState())
					{
						case DISCONNECTED:
							if(mDataStallInfo != null){
								confirmAndLogDataStall(false);
								cancelDataStallReportTimerAlarm();
							}
							// Example: connected at 10000 ms and disconnected at 70000 ms adds
							// 60000 ms to the total.
							if (mWifiConnectTime != 0) {
								mWifiTotalConnectedTime += now() - mWifiConnectTime;
								mWifiConnectTime = 0;
							}
							break;

					}
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mDisplayState = true;

			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mDisplayState = false;
			} else if (INTENT_TIME_TO_REPORT_STALL_ALARM.equals(intent
					.getAction())) {
				if (DEBUG) {
					Log.d(TAG,
							" INTENT_TIME_TO_REPORT_STALL_ALARM received");
				}
				handleDataStallReportTimerAlarm();

			} else if (ACTION_PING_TEST_COMPLETED.equals(intent.getAction())) {
				// A missing extra counts as a failed ping.
				boolean pingStatus = intent.getBooleanExtra(EXTRA_PING_TEST_STATUS, false);
				if (DEBUG) {
					Log.d(TAG, "ACTION_PING_TEST_COMPLETED"
                        + " received status " + pingStatus
                        + " RSSI "+(mDataStallInfo!=null?mDataStallInfo.mRssi:0)
                        );
				}
                // A failed ping logs the record as in-stall and marks it uploaded. A passing ping
                // logs it as not-in-stall and clears it.
                logWifiDataStall(!pingStatus);
                if(!pingStatus) {
                    // Reassociation happens only when the record's RSSI, which the logging call
                    // above refreshes when it runs, is -71 or higher.
                    if (mDataStallInfo != null && mDataStallInfo.mRssi >= -71) {
                        /* Reassociate to recover from the data stall */
                        Log.d(TAG, "Wifi reconnect initiated to recover from data stall");
                        mWifiManager.reassociate();
                    }
                }
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
				// -200 is used when the broadcast carries no RSSI extra.
				int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -200);
				mModemStatsUtils.updateWifiRssi(rssi);
			}
		}
	};

	private void handleDataStallNotification(Intent intent) {
		if (DEBUG)
			Log.d(TAG, "HandleDataStallNotification enter");
		boolean status = false;

		if (intent != null) {
			status = intent.getBooleanExtra(
					"com.motorola.internal.intent.extra.DATA_STALL_STATUS", false);
			String type = intent.getStringExtra("com.motorola.internal.intent.extra.DATA_STALL_TYPE");
			int pingfailStatus = intent.getIntExtra(
					"com.motorola.internal.intent.extra.DATA_STALL_CAUSE", 0);
			if (DEBUG)
				Log.v(TAG, "HandleDataStallNotification, status="
						+ status + ", type=" + type + ", pingStatus="
						+ pingfailStatus);
			if (status) {
				// Cause bit 0x02 marks a gateway ping failure and bit 0x01 a DNS failure; for
				// example, cause 3 sets both statuses false and cause 1 sets only DNS false.
				mGwPingStatus = !((pingfailStatus & 0x02) != 0x00);
				mDnsPingStatus = !((pingfailStatus & 0x01) != 0x00);
				// The alarm is armed only when a new record was created, so repeated notifications
				// during one stall do not restart the delay.
				if (startDataStall(type)) {
					/* Start Data stall report delay timer */
					long delayInMs = SystemProperties.getInt("metrics.wifi.stall.timer", 300000);

					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent alrmIntent = new Intent(INTENT_TIME_TO_REPORT_STALL_ALARM);
					if(alrmIntent != null){
						// Request code 0 with FLAG_UPDATE_CURRENT always yields the same
						// PendingIntent, so arming again replaces the earlier alarm.
						mAlarmPendingIntent = PendingIntent.getBroadcast(this, 0, alrmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					if (am != null && alrmIntent != null && mAlarmPendingIntent != null) {
						// ELAPSED_REALTIME does not wake the device; the alarm is delivered once
						// the device is awake again.
						am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayInMs, mAlarmPendingIntent);
					}
				}
			} else {
				// status = false
				/*Looking to see if data stall to be logged*/
				mLastDataOkreportTime =  SystemClock.elapsedRealtime();
				mGwPingStatus = true;
				mDnsPingStatus = true;
				if (DEBUG)
					Log.d(TAG,
							"HandleDataStallNotification status " + status);
				// A recovery more than 120000 ms after the stall began logs a record that was
				// never uploaded. Example: stall at 1000000 ms and OK at 1150000 ms gives 150000,
				// so it is logged. A quicker recovery drops the record.
				if (mDataStallInfo != null && (mLastDataOkreportTime - mDataStallInfo.mTime) > 120000) {
					if(!mDataStallInfo.isUploaded){
						confirmAndLogDataStall(false);
					} else {
						mDataStallInfo = null;
					}
					cancelDataStallReportTimerAlarm();
				} else if (mDataStallInfo != null) {
					mDataStallInfo = null;
				}
			}
		}
	}

	/**
	 * Returns true only when a new record was created. Otherwise the existing record is kept
	 * unchanged.
	 */
	private boolean startDataStall(String type) {
		if (DEBUG)
			Log.d(TAG, "StartDataStall enter ");
		boolean recordNeeded = false;
		if (mDataStallInfo != null) {
			if (DEBUG)
				Log.v(TAG,
						"Already in data stall , not doing anything ");
			if (mDataStallInfo.isUploaded) {
				// An already uploaded stall gets the logging reset again, without a DXE dump.
				WifiStatUtils.setDetailedDriverLogging(this, false, false);
			}
		} else {
			final WifiInfo wifiConInfo = mWifiManager.getConnectionInfo();
			DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
			mDataStallInfo = new WifiDataStallData();
			if (mDataStallInfo != null) {
				mDataStallInfo.mTime =  SystemClock.elapsedRealtime();
				if (wifiConInfo != null) {
					mDataStallInfo.mSsid = wifiConInfo.getSSID();
					mDataStallInfo.mBssid = wifiConInfo.getBSSID();
					mDataStallInfo.mRssi = wifiConInfo.getRssi();
				}
				if (dhcpInfo != null) {
					// DhcpInfo holds addresses as ints; they are turned into dotted address
					// strings.
					mDataStallInfo.mIpv4Addr = NetworkUtils
							.intToInetAddress(dhcpInfo.ipAddress)
							.getHostAddress();
					mDataStallInfo.mGwAddr = NetworkUtils
							.intToInetAddress(dhcpInfo.gateway)
							.getHostAddress();
					mDataStallInfo.mDns = NetworkUtils
							.intToInetAddress(dhcpInfo.dns1)
							.getHostAddress();
				}

				mDataStallInfo.isUploaded = false;
				mDataStallInfo.mDisplayOn = (mDisplayState ? 1 : 0);
				recordNeeded = true;
				mDataStallInfo.gwPingStatus = mGwPingStatus;
				mDataStallInfo.dnsPingStatus = mDnsPingStatus;
			}
		}
		return recordNeeded;
	}

	/**
	 * Does nothing when there is no record or it is already uploaded; inStall decides whether the
	 * record is kept as uploaded or cleared.
	 */
	private void logWifiDataStall(boolean inStall) {
		if (DEBUG)
			Log.d(TAG, "logWifiDataStall enter");

		CheckinEvent ce = null;
		if (mDataStallInfo == null) {
			if (DEBUG)
				Log.v(TAG, "wifi data stall info null, return");

		} else if (mDataStallInfo.isUploaded == false) {
			if (DEBUG)
				Log.v(TAG, "logging wifi DataStallEvent");
			long timeOfOccurrence = System.currentTimeMillis();
			final WifiInfo wifiConInfo = mWifiManager.getConnectionInfo();

					/* log using Adam interface */
			try {

				// Two events are built with the same fields. This one goes to
				// mModemStatsUtils.logEvent and carries SSID and BSSID only on debuggable builds;
				// ce2 always carries them and is published through AdamUtils.
				ce = new CheckinEvent("MOT_WIFI_L1",
						"WIFI_STALL_FRAMEWORK_DETECTED", mVersion,
						timeOfOccurrence);
				if(DEBUG)
				{
					ce.setValue("wifi_ssid", mDataStallInfo.mSsid);
					ce.setValue("wifi_bssid", mDataStallInfo.mBssid);
				}

				if (wifiConInfo != null) {
					mDataStallInfo.mRssi = wifiConInfo.getRssi();
				}
				ce
						.setValue("wifi_rssi",
								mDataStallInfo.mRssi);
				ce.setValue("wifi_ipv4",
						mDataStallInfo.mIpv4Addr);
				ce.setValue("wifi_dns",
						mDataStallInfo.mDns);
				ce.setValue("wifi_gw_add",
						mDataStallInfo.mGwAddr);
					// The wiif_cap_port_state key is 0 for a confirmed stall and 1 otherwise.
					if (inStall) {
						ce.setValue("wiif_cap_port_state",
								0);
					} else {
						ce.setValue("wiif_cap_port_state",
								1);
					}

				ce.setValue("wifi_display_state",
						mDataStallInfo.mDisplayOn);
				ce.setValue("wifi_gw_ping_status",
						mDataStallInfo.gwPingStatus);
				ce.setValue("wifi_dns_ping_status",
						mDataStallInfo.dnsPingStatus);
				ce.setValue("wifi_dropbox_time",
						(new Date(timeOfOccurrence)).toString());
				// Durations are taken from elapsedRealtime and divided by 1000 into whole seconds;
				// for example, 90500 ms reports 90.
				ce.setValue("wifi_time_after_con",
					  (now() - mWifiConnectTime) / 1000);
				// Total is the connected time of past sessions plus the current session.
				ce.setValue("wifi_total_con_time",
					(mWifiTotalConnectedTime + (now() - mWifiConnectTime)) / 1000);
				ce.setValue("wifi_time_after_turn_on",
						(now() - mWifiEnabledTime) / 1000);
				ce.setValue("wifi_laststall_timegap",
						(mLastStallTime == 0) ? -1 : (now()
								- mLastStallTime) / 1000);

				CheckinEvent ce2 = new CheckinEvent("MOT_WIFI_L1",
						"WIFI_STALL_FRAMEWORK_DETECTED", mVersion,
						timeOfOccurrence);


				ce2.setValue("wifi_ssid", mDataStallInfo.mSsid);
				ce2.setValue("wifi_bssid", mDataStallInfo.mBssid);
                ce2.setValue("wifi_rssi",
						mDataStallInfo.mRssi);
				ce2.setValue("wifi_ipv4",
						mDataStallInfo.mIpv4Addr);
				ce2.setValue("wifi_dns",
						mDataStallInfo.mDns);
				ce2.setValue("wifi_gw_add",
						mDataStallInfo.mGwAddr);
				if (inStall) {
						ce2.setValue("wiif_cap_port_state", 0);
				} else {
						ce2.setValue("wiif_cap_port_state", 1);
				}

				ce2.setValue("wifi_display_state",
						mDataStallInfo.mDisplayOn);
				ce2.setValue("wifi_gw_ping_status",
						mDataStallInfo.gwPingStatus);
				ce2.setValue("wifi_dns_ping_status",
						mDataStallInfo.dnsPingStatus);
				ce2.setValue("wifi_dropbox_time",
						(new Date(timeOfOccurrence)).toString());
				ce2.setValue("wifi_time_after_con",
						(now() - mWifiConnectTime) / 1000);
				ce2.setValue("wifi_total_con_time",
								   (mWifiTotalConnectedTime + (now() - mWifiConnectTime)) / 1000);
				ce2.setValue("wifi_time_after_turn_on",
				                         (now() - mWifiEnabledTime) / 1000);
				ce2.setValue("wifi_laststall_timegap",
						(mLastStallTime == 0) ? -1 : (now()
								- mLastStallTime) / 1000);
				AdamUtils.publish(ce2, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mModemStatsUtils.logEvent(ce);
			if (inStall) {
				WifiStatUtils.setDetailedDriverLogging(this, false, true);
				mModemStatsUtils
						.addToDropbox(
						"WIFI_STALL_FRAMEWORK_DETECTED",
								"ts :" + (new Date(timeOfOccurrence))
								+ " ,Type: wifi data stall",
                        false);
				// Marking the record uploaded makes later ping results, recoveries and onDestroy
				// treat it as reported.
				mDataStallInfo.isUploaded = true;
			} else {
				WifiStatUtils.setDetailedDriverLogging(this, false, false);
			}
			// The stall start time becomes the reference for the next report's laststall gap.
			mLastStallTime = mDataStallInfo.mTime;
			// Only a not-in-stall result clears the record; a confirmed stall stays until a
			// recovery notification.
			if (!inStall)
				mDataStallInfo = null;
		}
	}

    class WifiStatsHandler extends Handler {

		WifiStatsHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Message 1 runs the blocking connectivity test off the main thread and returns the result
		 * as a broadcast, so the receiver handles it on the main thread.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
                    boolean status = isDataOk();
                    Intent in = new Intent(ACTION_PING_TEST_COMPLETED);
                    in.putExtra(EXTRA_PING_TEST_STATUS, status);
                    sendBroadcast(in);
					break;
			}
		}
	}

	/**
	 * Non-null while the report alarm is armed; handleDataStallReportTimerAlarm ignores alarms
	 * that arrive after it was cleared.
	 */
	protected PendingIntent mAlarmPendingIntent = null;

	private void handleDataStallReportTimerAlarm() {

		if (mAlarmPendingIntent != null && mDataStallInfo != null) {
			confirmAndLogDataStall(true);
			cancelDataStallReportTimerAlarm();
		}
	}

	private void cancelDataStallReportTimerAlarm() {

		if (DEBUG) {
			Log.v(TAG, "cancelDataStallAlarm");
		}

		if (mAlarmPendingIntent != null) {
			/* cancel the timer and invalidate the intent */
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Cancelling matches the same PendingIntent that was used to set the alarm.
			am.cancel(mAlarmPendingIntent);
			mAlarmPendingIntent = null;
		}
	}

	private long now() {
		// Monotonic time that includes deep sleep, so durations survive wall-clock changes.
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Returns false only when the final detectDatalink status is 1. The gateway is probed first,
	 * and only if it returns 0 are the DNS servers and then the getServers lists probed. Without
	 * DHCP info only the server lists are tried.
	 */
	private boolean isDataOk() {
		String[] dns = new String[2];
		String[] gw = new String[1];
		int gwPingStatus;
		int datalinkStatus;
		int token;

		token = DataStallDetectUtils.getInstance().startLog();
		DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
		/* ping on gateway and DNS to infer if both are reachable*/
		if (dhcpInfo != null) {
			gw[0] = NetworkUtils.intToInetAddress(dhcpInfo.gateway).getHostAddress();
			gwPingStatus = DataStallDetectUtils.detectDatalink(ConnectivityManager.TYPE_WIFI, null, gw, null);
			datalinkStatus = gwPingStatus;
			if (gwPingStatus == 0) {
				dns[0] = NetworkUtils.intToInetAddress(dhcpInfo.dns1).getHostAddress();
				dns[1] = NetworkUtils.intToInetAddress(dhcpInfo.dns2).getHostAddress();
				// The DNS probe result is not used; only the later server probe decides the
				// status.
				DataStallDetectUtils.detectDatalink(ConnectivityManager.TYPE_WIFI, null, dns, null);
				datalinkStatus = DataStallDetectUtils.detectDatalink(ConnectivityManager.TYPE_WIFI,
					DataStallDetectUtils.getServers(1, getApplicationContext()),
					DataStallDetectUtils.getServers(0, getApplicationContext()),
					DataStallDetectUtils.getServers(2, getApplicationContext()));
			}
		} else {
			datalinkStatus = DataStallDetectUtils.detectDatalink(ConnectivityManager.TYPE_WIFI,
				DataStallDetectUtils.getServers(1, getApplicationContext()),
				DataStallDetectUtils.getServers(0, getApplicationContext()),
				DataStallDetectUtils.getServers(2, getApplicationContext()));
		}
		// The log session opened by startLog is closed with its token and whether the data link
		// was judged down.
		DataStallDetectUtils.getInstance().stopLog(token, (datalinkStatus == 1));
		return (datalinkStatus == 1 ? false : true);
	}

	private void confirmAndLogDataStall(boolean doubleConfirm) {
		if(doubleConfirm) {
			// A confirmed check queues one ping test at most; hasMessages stops repeated alarms
			// from stacking tests.
			if(mStatsHandler != null && !mStatsHandler.hasMessages(1)){
				Message msg = Message.obtain(mStatsHandler, 1,
					                                 doubleConfirm ? 1:0, 0);

				msg.sendToTarget();
			}
		} else {
				/* Not required to confirm log the stall directly*/
				logWifiDataStall(false);
		}
	}
}
