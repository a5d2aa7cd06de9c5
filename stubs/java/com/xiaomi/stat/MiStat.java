// Stand-in for the vendor statistics SDK MiStat (com.xiaomi.stat), which can't be had here. It uploads
// nothing: each tracked event (name, group, parameters) and each page start/end is kept in order in
// memory, where getEvents() and getPages() read it, and written to the log under the tag "MiStat".
package com.xiaomi.stat;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MiStat {
    private static final String TAG = "MiStat";
    private static final List<Event> events = new ArrayList<>();
    private static final List<String> pages = new ArrayList<>();
    private static String deviceId;

    /** One tracked event; group is null for events tracked without one. */
    public static final class Event {
        public final String name;
        public final String group;
        public final Map<String, Object> params;

        Event(String name, String group, MiStatParams params) {
            this.name = name;
            this.group = group;
            this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params.getParams()));
        }

        @Override
        public String toString() {
            return name + (group == null ? "" : " (" + group + ")") + " " + params;
        }
    }

    private MiStat() {
    }

    public static synchronized void initialize(Context context, String appId, String appKey,
            boolean isInternational, String channel) {
        deviceId = UUID.randomUUID().toString();
        Log.i(TAG, "initialized, app " + appId + ", channel " + channel);
    }

    public static void setCustomPrivacyState(boolean agreed) {
    }

    public static void setUseSystemUploadingService(boolean use, boolean onlyWifi) {
    }

    public static void setDebugModeEnabled(boolean enabled) {
    }

    public static synchronized String getDeviceId() {
        return deviceId;
    }

    public static void trackEvent(String eventName, MiStatParams params) {
        trackEvent(eventName, null, params);
    }

    public static synchronized void trackEvent(String eventName, String group, MiStatParams params) {
        Event event = new Event(eventName, group, params);
        events.add(event);
        Log.i(TAG, "event " + event);
    }

    public static synchronized void trackPageStart(String pageName) {
        pages.add("start " + pageName);
        Log.i(TAG, "page start " + pageName);
    }

    public static synchronized void trackPageEnd(String pageName) {
        pages.add("end " + pageName);
        Log.i(TAG, "page end " + pageName);
    }

    /** The events tracked so far, oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    /** The page marks so far, oldest first: "start " or "end " and the page name. */
    public static synchronized List<String> getPages() {
        return new ArrayList<>(pages);
    }
}
