package app.login.core;

import com.duokan.reader.ReaderEnv;

/** The signed-in user's settings. */
public class AppHolder {
    /**
     * Made once with the class; get and getInstance return this same object.
     */
    private static final AppHolder instance = new AppHolder();

    public static AppHolder get() {
        return instance;
    }

    public static AppHolder getInstance() {
        return instance;
    }

    /** The user's own preferences (ReaderEnv's personal ones). */
    public android.content.SharedPreferences getPrefs() {
        // Opens the private file "env_personal" through the app's context on each call.
        return com.duokan.reader.DkApp.get().getSharedPreferences("env_personal", android.content.Context.MODE_PRIVATE);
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
        // Off unless the user turned it on; read afresh on each call.
        return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "auto_pay", false);
    }

    public static Settings getSettings() {
        return Settings.get();
    }

    /**
     * The count of the user's favourite books as last synced (the personal setting "favourite_count"); the
     * shelf menu's marks: whether the bought books' dot shows, the read history was seen, the cloud sync is on
     * and the sign-in prompt for the bought books is due.
     */
    public static class Settings {
        private static final Settings instance = new Settings();

        public static Settings get() {
            return instance;
        }

        /** The id of the hanging ad the reader showed last (its key is hidden); -1 for none. */
        public int getLastAdId() {
            // The key is hidden; -1 when nothing was stored.
            return ReaderEnv.get().getPrefInt(ReaderEnv.PrivatePref.READING, app.reader.core.util.Strings.decode(""), -1);
        }

        public int getFavouriteCount() {
            // 0 until a count has been stored.
            return ReaderEnv.get().getPrefInt(ReaderEnv.PrivatePref.PERSONAL, "favourite_count", 0);
        }

        public void setFavouriteCount(int count) {
            ReaderEnv.get().setPrefInt(ReaderEnv.PrivatePref.PERSONAL, "favourite_count", count);
        }

        public boolean isSyncEnabled() {
            return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "shelf_sync", false);
        }

        public void setSyncEnabled(boolean enabled) {
            ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "shelf_sync", enabled);
        }

        /** Whether the shelf syncs with the cloud now: the sync is on and a user is signed in. */
        public boolean isSyncing() {
            // Asks the account manager on each call, so the answer follows sign-in and sign-out.
            return isSyncEnabled() && AccountManager.getInstance().isLoggedIn();
        }

        public void setLoginPrompt(boolean prompt) {
            ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "purchased_login_prompt", prompt);
        }

        /** The bought books' dot shows until the user signs in to see them. */
        public boolean isPurchasedDotVisible() {
            // Defaults to true: the dot shows until setLoginPrompt(false) is stored.
            return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "purchased_login_prompt", true);
        }

        /** Whether a page of the read history was shown (the menu's dot shows until then). */
        public boolean isReadHistoryViewed() {
            // False until stored, so the menu's dot shows by default.
            return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "read_history_viewed", false);
        }
    }

    /** The shelf's cloud sync settings: {@link Settings} under the name the read books page gives them. */
    public static final class SyncSettings {
        /**
         * Returns the same object as Settings.get, so both names share one state.
         */
        public static Settings getInstance() {
            return Settings.get();
        }
    }

    /** The versions of the store's coupons and of its coupon dot last seen, and whether new ones wait. */
    public static class CouponStore {
        private static final CouponStore instance = new CouponStore();

        public static CouponStore getInstance() {
            return instance;
        }

        private static android.content.SharedPreferences prefs() {
            // The coupon marks live in their own file "coupons", apart from ReaderEnv's personal
            // preferences.
            return com.duokan.reader.DkApp.get().getSharedPreferences("coupons", android.content.Context.MODE_PRIVATE);
        }

        public boolean isLoaded() {
            return prefs().getBoolean("loaded", false);
        }

        public void setLoaded(boolean loaded) {
            // apply writes to disk in the background, but a read right after it already sees the
            // new value.
            prefs().edit().putBoolean("loaded", loaded).apply();
        }

        public long getCachedCouponVersion() {
            // 0 until a version has been stored.
            return prefs().getLong("coupon_version", 0L);
        }

        public void setCachedCouponVersion(long version) {
            prefs().edit().putLong("coupon_version", version).apply();
        }

        public long getCachedDotVersion() {
            return prefs().getLong("dot_version", 0L);
        }

        public void setCachedDotVersion(long version) {
            prefs().edit().putLong("dot_version", version).apply();
        }
    }

    /** The signed-in user's session marks: whether the bought and cloud books wait to be seen ("surfing_pending"). */
    public static class Session {
        private static final Session instance = new Session();

        public static Session get() {
            return instance;
        }

        public void setPending(boolean pending) {
            // Stored in the personal preferences, so the mark stays until it is set again.
            ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.PERSONAL, "surfing_pending", pending);
        }
    }
}
