package app.login.core;

import com.duokan.reader.ReaderEnv;

/** The signed-in user's settings. */
public class AppHolder {
    private static final AppHolder instance = new AppHolder();

    public static AppHolder get() {
        return instance;
    }

    /** Whether the user's notes go to Evernote (the personal setting "evernote_sync", off unless set). */
    public static class EvernoteSettings {
        private static final EvernoteSettings instance = new EvernoteSettings();

        public static EvernoteSettings getInstance() {
            return instance;
        }

        public boolean isSyncEnabled() {
            return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "evernote_sync", false);
        }

        public void setSyncEnabled(boolean enabled) {
            ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "evernote_sync", enabled);
        }
    }

    /** Whether the user buys the next chapters of a serial on reaching them (the personal setting "auto_pay"). */
    public boolean isAutoPay() {
        return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "auto_pay", false);
    }
}
