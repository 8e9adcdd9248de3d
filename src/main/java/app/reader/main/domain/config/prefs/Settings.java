package app.reader.main.domain.config.prefs;

import android.content.SharedPreferences;

import com.duokan.reader.DkApp;

/** The reader's kept choices: whether a new idea is public by default (the idea editor's last choice). */
public class Settings {
    private static final Settings instance = new Settings();

    public static Settings getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. The preferences are fetched on each call.
        return DkApp.get().getSharedPreferences("reading_prefs", 0);
    }

    public boolean isDefaultPublic() {
        return prefs().getBoolean("idea_public", false);
    }

    public void setDefaultPublic(boolean isPublic) {
        // apply writes to disk in the background, but the new value can be read at once.
        prefs().edit().putBoolean("idea_public", isPublic).apply();
    }
}
