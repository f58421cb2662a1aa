/*
 * Stand-in for the phone maker's multi-SIM telephony manager (not part of Android 15): each call
 * for a subscription (a SIM slot) hands on to Android 15's TelephonyManager for that slot's
 * subscription. Multi-SIM is on when persist.radio.multisim.config is dsds or dsda.
 */
package android.telephony;

import android.app.ActivityThread;
import android.content.Context;
import android.os.SystemProperties;

import java.lang.reflect.Field;

public class MSimTelephonyManager {
    private static final MSimTelephonyManager sInstance = new MSimTelephonyManager();

    public static MSimTelephonyManager getDefault() {
        return sInstance;
    }

    private static TelephonyManager tm() {
        return (TelephonyManager) ActivityThread.currentApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static TelephonyManager tm(int subscription) {
        return tm().createForSubscriptionId(SubscriptionManager.getSubscriptionId(subscription));
    }

    public boolean isMultiSimEnabled() {
        String config = SystemProperties.get("persist.radio.multisim.config", "");
        return "dsds".equals(config) || "dsda".equals(config);
    }

    public int getPhoneCount() {
        return tm().getActiveModemCount();
    }

    public int getNetworkType(int subscription) {
        return tm(subscription).getNetworkType();
    }

    public int getDataState() {
        return tm().getDataState();
    }

    public int getCallState(int subscription) {
        return tm(subscription).getCallState();
    }

    public boolean isNetworkRoaming(int subscription) {
        return tm(subscription).isNetworkRoaming();
    }

    public String getNetworkOperator(int subscription) {
        return tm(subscription).getNetworkOperator();
    }

    public String getSimOperator(int subscription) {
        return tm(subscription).getSimOperator();
    }

    /** The listener's subscription is the slot in its mSubscription field. */
    public void listen(PhoneStateListener listener, int events) {
        int subscription = 0;
        for (Class<?> c = listener.getClass(); c != PhoneStateListener.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mSubscription");
                f.setAccessible(true);
                subscription = f.getInt(listener);
                break;
            } catch (ReflectiveOperationException e) {
                // not declared here
            }
        }
        tm(subscription).listen(listener, events);
    }
}
