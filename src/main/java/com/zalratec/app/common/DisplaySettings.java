package com.zalratec.app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.duokan.reader.DkApp;

/**
 * The store's settings for the shelf: whether the day's free book is fetched to the shelf by
 * itself (the preference "auto_fetch_free_book", off unless set) and which book is free today.
 */
public class DisplaySettings {
    private DisplaySettings() {
    }

    /**
     * Every value lives in the app's private "store_display" file.
     */
    private static SharedPreferences prefs() {
        return DkApp.get().getSharedPreferences("store_display", Context.MODE_PRIVATE);
    }

    /**
     * The day in the device's time zone, so "today" turns at local midnight; Locale.ROOT keeps the
     * digits plain.
     */
    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date());
    }

    public static boolean isAutoFetch() {
        return prefs().getBoolean("auto_fetch_free_book", false);
    }

    /** Today's free book, or null while none is known for today. */
    public static String getTodayFreeId() {
        // A saved id counts only on the day it was saved. From the next local day it reads null
        // until it is saved again.
        return today().equals(prefs().getString("free_book_day", "")) ? prefs().getString("free_book_id", null) : null;
    }

    public static void saveTodayFreeId(String bookId) {
        // Day and id go in one edit, so both are written together; apply writes to disk in the
        // background.
        prefs().edit().putString("free_book_day", today()).putString("free_book_id", bookId).apply();
    }

    /** Whether the shelf's header links its book count to a store page (the preference "shelf_more_enabled"). */
    public static boolean isEnabled() {
        return prefs().getBoolean("shelf_more_enabled", false);
    }

    /** The store path that the shelf's book count opens (the preference "shelf_more_path"), or null. */
    public static String getJumpPath() {
        return prefs().getString("shelf_more_path", null);
    }
}
