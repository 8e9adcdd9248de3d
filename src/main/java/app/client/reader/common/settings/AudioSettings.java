package app.client.reader.common.settings;

import android.content.Context;

import com.duokan.reader.DkApp;

/** The audio books' settings: auto play (the preference "audio_auto_play" of "app_config", off unless set). */
public class AudioSettings {
    private static final AudioSettings instance = new AudioSettings();

    public static AudioSettings getInstance() {
        return instance;
    }

    public boolean isAutoPlay() {
        // Read on every call, so a changed preference counts at once.
        return DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).getBoolean("audio_auto_play", false);
    }
}
