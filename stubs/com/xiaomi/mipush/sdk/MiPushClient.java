package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the push SDK's client (no registry serves the SDK, and there is no push server
 * here). It keeps what the app asks on the device, in its own preferences: the registration
 * (whose result the push service sends later to the app's {@link PushMessageReceiver}), the hours
 * that messages are accepted in, the subscribed topics and the clicks waiting to be reported.
 */
public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    private static final String PREFS = "mipush_client";

    private MiPushClient() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void registerPush(Context context, String appId, String appKey, PushConfiguration configuration) {
        prefs(context).edit().putString("app_id", appId).putString("app_key", appKey)
                .putBoolean("open_hms_push", configuration != null && configuration.getOpenHmsPush()).apply();
    }

    public static void setAcceptTime(Context context, int startHour, int startMinute, int endHour, int endMinute, String category) {
        prefs(context).edit().putString("accept_time",
                String.format("%02d:%02d-%02d:%02d", startHour, startMinute, endHour, endMinute)).apply();
    }

    /** Queues the report that the user opened the message. */
    public static void reportMessageClicked(Context context, String messageId) {
        Set<String> clicked = new HashSet<>(prefs(context).getStringSet("clicked", new HashSet<String>()));
        clicked.add(messageId);
        prefs(context).edit().putStringSet("clicked", clicked).apply();
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(prefs(context).getStringSet("topics", new HashSet<String>()));
    }

    public static void subscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<>(prefs(context).getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        prefs(context).edit().putStringSet("topics", topics).apply();
    }

    public static void unsubscribe(Context context, String topic, String category) {
        Set<String> topics = new HashSet<>(prefs(context).getStringSet("topics", new HashSet<String>()));
        topics.remove(topic);
        prefs(context).edit().putStringSet("topics", topics).apply();
    }
}
