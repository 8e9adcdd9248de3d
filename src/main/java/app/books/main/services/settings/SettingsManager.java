package app.books.main.services.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.duokan.reader.DkApp;

/**
 * The app's kept settings: named values in the app's preferences, written at once or when the
 * system gets to it.
 */
public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();

    public static SettingsManager getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return DkApp.get().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public void save(String key, String value, boolean now) {
        SharedPreferences.Editor editor = prefs().edit().putString(key, value);
        if (now) {
            // commit writes to disk before returning and blocks the caller. apply updates memory
            // at once and writes in the background.
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public String get(String key) {
        // Null for a key never saved.
        return prefs().getString(key, null);
    }
}
