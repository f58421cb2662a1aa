/*
 * Stand-in for the phone maker's settings provider (not part of Android 15): hands on to
 * Android's Settings.Global.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public final class MotorolaSettings {
    private MotorolaSettings() {
    }

    public static int getInt(ContentResolver resolver, String name, int def) {
        return Settings.Global.getInt(resolver, name, def);
    }
}
