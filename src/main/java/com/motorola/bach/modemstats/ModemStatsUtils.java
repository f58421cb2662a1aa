/*
 * Collects radio metrics and publishes them as checkin events and dropbox entries. The public
 * posting methods wrap their input in a message and hand it to one background handler thread. That
 * thread does the slow lookups (cell, geocoding, dropbox query) and publishes in arrival order.
 * Other setters store shared radio state: volatile flags and the Wi-Fi RSSI are read without
 * locking, while a synchronized snapshot of service state, signal and cell data is published by
 * onDataStall.
 */
package com.motorola.bach.modemstats;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.DropBoxManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.motorola.adam.AdamUtils;
import com.motorola.android.provider.CheckinEvent;

import java.util.List;
import java.util.Locale;

public class ModemStatsUtils {

    /**
     * Lazily created singleton; it keeps the context from the first getInstance call.
     */
    private static ModemStatsUtils mModemStatsUtils = null;
    /**
     * This handler is bound to mWorkThread's looper, so all queued work runs one message at a time
     * on that thread.
     */
    private StatsHandler mWorkHandler = null;
    private HandlerThread mWorkThread = null;
    private Context mContext = null;

    /**
     * These fields are volatile so a write on one thread is seen by readers on other threads
     * without locking. The Wi-Fi RSSI starts at -200 until updateWifiRssi is called.
     */
    private volatile boolean mDataUnavailableForOOS = false;
    private volatile boolean mDataUnavailableForVoice = false;
    private volatile int mWifiRssi = -200;

    // latest radio state for the ADAM snapshot
    private ServiceState mAdamServiceState = null;
    /**
     * These fields are guarded by this object's monitor: the synchronized update methods write
     * them and the synchronized onDataStall reads them.
     */
    private int mAdamNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private int mAdamRssi = 0;
    private int mAdamEcio = 0;
    private CellLocation mAdamCellLocation = null;
    private CellInfo mAdamCellInfo = null;

    /**
     * Dispatches on msg.what: 1 is a CheckinEvent, 2 is a StatsLocationItem and 3 is a
     * DropboxItem. Any other code falls through to the base Handler.
     */
    class StatsHandler extends Handler {

        StatsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    try {
                        // addDropboxTime runs before publish so the dbox_time field is part of the
                        // published event. Exceptions are caught so one bad event cannot end the
                        // worker thread's loop.
                        CheckinEvent ce = (CheckinEvent) msg.obj;
                        addDropboxTime(ce);
                        log("Log event to checkin service, tag=" + ce.getTagName() + ", value="
                                + ce.serializeEvent().toString());
                        ce.publish(mContext.getContentResolver());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 2: {
                    // The argument's static type is StatsLocationItem, so this call resolves to
                    // the private overload that does the lookup, not the public posting method.
                    logLocationEvent((StatsLocationItem) msg.obj);
                    break;
                }
                case 3: {
                    logDropboxEvent((DropboxItem) msg.obj);
                    break;
                }
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private ModemStatsUtils(Context context) {
        mContext = context;
        // Create the handler thread that runs the stats work.
        mWorkThread = new HandlerThread("ModemStatsUtils",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        mWorkThread.start();
        mWorkHandler = new StatsHandler(mWorkThread.getLooper());
    }

    /**
     * Once the instance exists, later calls return it and ignore the context they pass.
     */
    public static ModemStatsUtils getInstance(Context context) {
        if (mModemStatsUtils == null) {
            mModemStatsUtils = new ModemStatsUtils(context);
        }
        return mModemStatsUtils;
    }

    public void addToDropbox(String eventType, String value, boolean appendLogcat) {
        if (mModemStatsUtils != null) {
            // The dropbox write happens later, on the worker thread, through logDropboxEvent.
            Message msg = Message.obtain(mModemStatsUtils.mWorkHandler,
                    3,
                    new DropboxItem(eventType, value, appendLogcat));
            msg.sendToTarget();
        }
    }

    /**
     * Logs a checkin event asynchronously in the work thread.
     */
    public void logEvent(CheckinEvent ce) {
        if (mModemStatsUtils != null) {
            Message msg = Message.obtain(mModemStatsUtils.mWorkHandler,
                    1, ce);
            msg.sendToTarget();
        }
    }

    /**
     * Logs a location event asynchronously in the work thread.
     */
    public void logLocationEvent(String eventType, long time) {
        if (mModemStatsUtils != null) {
            // The caller supplies the time now, so the published event keeps that timestamp even
            // though the location lookup runs later.
            Message msg = Message.obtain(mModemStatsUtils.mWorkHandler,
                    2, new StatsLocationItem(eventType, time));
            msg.sendToTarget();
        }
    }

    static class StatsLocationItem {
        String mEventType = null;
        long mTime = 0;

        StatsLocationItem(String eventType, long time) {
            mEventType = eventType;
            mTime = time;
        }
    }

    /**
     * Log location metrics to checkin service.
     */
    private void logLocationEvent(StatsLocationItem locItem) {
        // Both lookups run on the worker thread because geocoding can block on I/O.
        CellLocationItem cli = getCellLocation();
        GeoLocationItem gli = getGeoLocation();
        try {
            // The event timestamp is the caller's time from locItem, not the time of publishing.
            CheckinEvent ce = new CheckinEvent("CALL_PERF_DEVICE_LOC",
                    "CALL_PERF_DEVICE_LOC", "1.1", locItem.mTime);
            ce.setValue("event_type", locItem.mEventType);
            ce.setValue("cell_id", cli.mCid);
            ce.setValue("lac", cli.mLac);
            ce.setValue("tac", cli.mTac);
            ce.setValue("lat", gli.mLatitude);
            ce.setValue("long", gli.mLongitude);
            ce.setValue("geo_loc", gli.mAddress);
            log("Log event to checkin service, tag=CALL_PERF_DEVICE_LOC"
                    + ", value=" + ce.serializeEvent().toString());
            ce.publish(mContext.getContentResolver());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class GeoLocationItem {
        double mLatitude = 0;
        double mLongitude = 0;
        String mAddress = null;

        GeoLocationItem(double latitude, double longitude, String address) {
            mLatitude = latitude;
            mLongitude = longitude;
            mAddress = address;
        }
    }

    /**
     * Returns 0.0, 0.0 and an empty address when there is no location manager or no last known
     * network location. If only geocoding fails or finds nothing, the coordinates are still filled
     * in and the address stays empty.
     */
    private GeoLocationItem getGeoLocation() {
        double latitude = 0.0;
        double longitude = 0.0;
        String address = "";

        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                // A fixed English/US locale keeps the address text in the same language whatever
                // the device locale is.
                Locale loc = new Locale("en", "us");
                Geocoder geocoder = new Geocoder(mContext, loc);
                try {
                    List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
                    if (list != null && list.size() > 0) {
                        Address add = list.get(0);
                        if (add != null) {
                            address = add.getAddressLine(0) + (add.getAddressLine(1) == null
                                    ? "" : " " + add.getAddressLine(1));
                        }
                    }
                } catch (Exception e) {
                    log("Exception in getLastKnownLocation - " + e.getMessage());
                }
            }
        }
        return new GeoLocationItem(latitude, longitude, address);
    }

    class CellLocationItem {
        int mCid = -1;
        int mLac = -1;
        int mTac = -1;

        CellLocationItem(int cid, int lac, int tac) {
            mCid = cid;
            mLac = lac;
            mTac = tac;
        }
    }

    /**
     * For a GSM location, both cid and lac are read. For a CDMA location, the base station id
     * becomes cid and lac stays -1. With no location or another type, all three values stay -1;
     * tac keeps -1 on every path.
     */
    private CellLocationItem getCellLocation() {
        int cid = -1, lac = -1, tac = -1;
        TelephonyManager tm = (TelephonyManager) mContext.
                getSystemService(Context.TELEPHONY_SERVICE);

        CellLocation loc = tm.getCellLocation();
        if (loc != null) {
            if (loc instanceof GsmCellLocation) {
                cid = ((GsmCellLocation) loc).getCid();
                lac = ((GsmCellLocation) loc).getLac();
            } else if (loc instanceof CdmaCellLocation) {
                cid = ((CdmaCellLocation) loc).getBaseStationId();
            }
        }
        return new CellLocationItem(cid, lac, tac);
    }

    class DropboxItem {
        String mEventType;
        String mValue;
        boolean mAppendLogcat;

        DropboxItem(String eventType, String value, boolean appendLogcat) {
            mEventType = eventType;
            mValue = value;
            mAppendLogcat = appendLogcat;
        }
    }

    private void logDropboxEvent(DropboxItem di) {
        String evtType = di.mEventType;
        String value = di.mValue;
        boolean appendLogcat = di.mAppendLogcat;

        DropBoxManager dbox = (DropBoxManager) mContext.
                getSystemService(Context.DROPBOX_SERVICE);
        // Writes only when the tag is enabled; otherwise the item is dropped and only logged.
        if (dbox != null && dbox.isTagEnabled(evtType)) {
            StringBuilder sb = new StringBuilder(2048);
            // The stored text is the value followed by a blank line, so "x" becomes "x\n\n".
            sb.append(value + "\n\n");
            dbox.addText(evtType, sb.toString());
            log("Added Drop box entry - " + evtType);
        } else {
            log("Dropbox tag - " + evtType + " not enabled");
        }
    }

    /**
     * Debug log
     */
    private void log(String str) {
        Log.d("ModemMetricsUtils", str);
    }

    /**
     * For call drop, call origination failure and data stall events, records
     * the time of the next dropbox entry with that tag.
     */
    private void addDropboxTime(CheckinEvent ce) {
        String evtName = ce.getEventName();
        if (evtName.equals("CALL_DROP") ||
                evtName.equals("CALL_ORIG_FAILURE") ||
                evtName.equals("DATA_STALL")) {
            long disconnectTime = ce.getTimestamp();
            DropBoxManager dbox = (DropBoxManager) mContext.
                    getSystemService(Context.DROPBOX_SERVICE);
            // getNextEntry returns the first entry with this tag after the event's timestamp.
            // dboxTime stays 0 when there is none.
            DropBoxManager.Entry dboxEntry = dbox.getNextEntry(evtName, disconnectTime);
            long dboxTime = 0;
            if (dboxEntry != null) {
                dboxTime = dboxEntry.getTimeMillis();
                // The entry is closed once its time is read, which releases the resources it
                // holds.
                dboxEntry.close();
            }
            log("addDropboxTime dbox_time=" + dboxTime + " evtName=" + evtName);
            // Only these three event names get dbox_time; all other events pass through unchanged.
            ce.setValue("dbox_time", dboxTime);
        }
    }

    public void setDataUnavailableForOOS(boolean unavailable) {
        mDataUnavailableForOOS = unavailable;
    }

    public boolean isDataUnavailableForOOS() {
        return mDataUnavailableForOOS;
    }

    public void setDataUnavailableForVoice(boolean unavailable) {
        mDataUnavailableForVoice = unavailable;
    }

    public boolean isDataUnavailableForVoice() {
        return mDataUnavailableForVoice;
    }

    public void updateWifiRssi(int rssi) {
        mWifiRssi = rssi;
    }

    public int getCurrentWifiRssi() {
        return mWifiRssi;
    }

    /**
     * The network type is stored with the service state, so both change together under the lock.
     */
    public synchronized void updateServiceState(ServiceState serviceState, int networkType) {
        mAdamServiceState = serviceState;
        mAdamNetworkType = networkType;
    }

    /**
     * The lock keeps rssi and ecio paired, so onDataStall never sees one value from a new update
     * and the other from an old one.
     */
    public synchronized void updateMobileStrength(int rssi, int ecio) {
        mAdamRssi = rssi;
        mAdamEcio = ecio;
    }

    public synchronized void updateCellLocation(CellLocation cellLocation) {
        mAdamCellLocation = cellLocation;
    }

    public synchronized void updateCellInfo(CellInfo cellInfo) {
        mAdamCellInfo = cellInfo;
    }

    /**
     * Publishes the latest radio state through ADAM when persist.radio.adam is on.
     */
    public synchronized void onDataStall() {
        // The property defaults to false, so nothing is published unless it is set.
        if (!SystemProperties.getBoolean("persist.radio.adam", false)) {
            return;
        }
        CheckinEvent ce = new CheckinEvent("MOT_ADAM_RADIO", "RADIO_SNAPSHOT", "1.1",
                System.currentTimeMillis());
        // The voice, data and operator fields are left out until updateServiceState has supplied a
        // state.
        if (mAdamServiceState != null) {
            ce.setValue("voice_state", mAdamServiceState.getState());
            ce.setValue("data_state", mAdamServiceState.getDataRegState());
            ce.setValue("operator", mAdamServiceState.getOperatorNumeric());
        }
        // The stored int network type is published as its name.
        ce.setValue("net_type", TelephonyManager.getNetworkTypeName(mAdamNetworkType));
        ce.setValue("rssi", mAdamRssi);
        ce.setValue("ecio", mAdamEcio);
        // String.valueOf turns a missing cell location or cell info into the text "null" instead
        // of throwing.
        ce.setValue("cell_location", String.valueOf(mAdamCellLocation));
        ce.setValue("cell_info", String.valueOf(mAdamCellInfo));
        // The Wi-Fi RSSI comes from the volatile field, not the locked snapshot; it is -200 if it
        // was never updated.
        ce.setValue("wifi_rssi", mWifiRssi);
        AdamUtils.publish(ce, mContext);
    }
}
