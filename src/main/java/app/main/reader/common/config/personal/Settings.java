package app.main.reader.common.config.personal;

import android.content.SharedPreferences;

import com.duokan.reader.DkApp;

/**
 * The user's personalisation choices: ads and recommendations fitted to them. Both are on until the
 * user turns them off, and are kept in the app's preferences.
 */
public class Settings {
    private static final Settings instance = new Settings();

    public static Settings getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the preferences are looked up on each call.
        return DkApp.get().getSharedPreferences("personalise", 0);
    }

    public boolean isAdEnabled() {
        // A missing key reads as true, so both choices stay on until the user turns them off.
        return prefs().getBoolean("ad", true);
    }

    public void setAdEnabled(boolean enabled) {
        // apply() writes to disk in the background; reads see the new value at once.
        prefs().edit().putBoolean("ad", enabled).apply();
    }

    public boolean isRecommendEnabled() {
        return prefs().getBoolean("recommend", true);
    }

    public void setRecommendEnabled(boolean enabled) {
        prefs().edit().putBoolean("recommend", enabled).apply();
    }
}
