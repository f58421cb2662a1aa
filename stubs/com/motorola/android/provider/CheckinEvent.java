/*
 * Stand-in for the phone maker's checkin event (not part of Android 15): a tagged event with
 * named values that publish() inserts as one row into the checkin provider.
 */
package com.motorola.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class CheckinEvent {
    public static final Uri CONTENT_URI = Uri.parse("content://android.server.checkin/events");

    private final String mTagName;
    private final String mEventName;
    private final String mVersion;
    private final long mTimestamp;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public CheckinEvent(String tagName, String eventName, String version, long timestamp) {
        mTagName = tagName;
        mEventName = eventName;
        mVersion = version;
        mTimestamp = timestamp;
    }

    public String getTagName() {
        return mTagName;
    }

    public String getEventName() {
        return mEventName;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setValue(String name, String value) {
        mValues.put(name, value);
    }

    public void setValue(String name, int value) {
        setValue(name, String.valueOf(value));
    }

    public void setValue(String name, long value) {
        setValue(name, String.valueOf(value));
    }

    public void setValue(String name, boolean value) {
        setValue(name, String.valueOf(value));
    }

    public void setValue(String name, double value) {
        setValue(name, String.valueOf(value));
    }

    public StringBuilder serializeEvent() {
        StringBuilder sb = new StringBuilder("[ID=").append(mEventName)
                .append(";ver=").append(mVersion).append(";time=").append(mTimestamp);
        for (Map.Entry<String, String> e : mValues.entrySet()) {
            sb.append(';').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.append(']');
    }

    public Uri publish(ContentResolver resolver) {
        ContentValues row = new ContentValues();
        row.put("tag", mTagName);
        row.put("value", serializeEvent().toString());
        row.put("date", mTimestamp);
        return resolver.insert(CONTENT_URI, row);
    }
}
