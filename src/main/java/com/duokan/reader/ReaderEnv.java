package com.duokan.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import app.reader.core.util.AndroidCompat;

/**
 * The reader's environment: the device it runs on and its preferences, kept per area.
 */
public class ReaderEnv {
    /**
     * Each constant names a preference file, e.g. READING is kept in "env_reading". Renaming a
     * constant moves its values to a new, empty file.
     */
    public enum PrivatePref {
        GLOBAL, PERSONAL, READING, STORE, USER_GUIDE
    }

    /** How the shelf shows its books: on shelves (in categories), as a list, or simply in reading order. */
    public enum BookShelfType {
        Tradition, List, Simple
    }

    /**
     * This is made with the class, but almost every method reaches DkApp.get(), so they need the
     * app to have been created.
     */
    private static final ReaderEnv instance = new ReaderEnv();

    /** Objects kept by name, each in a file of the app's own (the name is the file's). */
    public static class Db {
        private final java.io.File folder;

        Db(java.io.File folder) {
            this.folder = folder;
        }

        /** The object kept under the name, or null when there is none that reads back. */
        public synchronized Object load(String name) {
            try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                    new java.io.FileInputStream(new java.io.File(folder, name)))) {
                // Every failure, such as a missing file, a partly written file or a changed class,
                // gives null.
                return in.readObject();
            } catch (Exception e) {
                return null;
            }
        }

        /** Keeps the object under the name; false when it cannot be written. */
        public synchronized boolean save(String name, java.io.Serializable value) {
            // The folder is made before each write. A failed write can leave a truncated file,
            // which a later load gives back as null.
            folder.mkdirs();
            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(
                    new java.io.FileOutputStream(new java.io.File(folder, name)))) {
                out.writeObject(value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private Db db;

    public synchronized Db getDb() {
        // The Db is made on first use, so the app is reached only then.
        if (db == null) {
            db = new Db(new java.io.File(DkApp.get().getFilesDir(), "env_db"));
        }
        return db;
    }

    public static ReaderEnv get() {
        return instance;
    }

    /**
     * Whether this build skips the consent dialog: a flag in the global preferences, off unless set.
     */
    public static boolean ignorePrivacyDialog(Context context) {
        return prefs(DkApp.get(), PrivatePref.GLOBAL).getBoolean("ignore_privacy_dialog", false);
    }

    private static SharedPreferences prefs(Context context, PrivatePref pref) {
        // For example, PERSONAL is kept in the file "env_personal".
        return context.getSharedPreferences("env_" + pref.name().toLowerCase(), Context.MODE_PRIVATE);
    }

    /** Set once the system has said that it cannot tell whether the app may see its account. */
    public boolean getNeverCheckSystemAccountVisibility() {
        return getPrefBoolean(PrivatePref.GLOBAL, "never_check_system_account_visibility", false);
    }

    public void setNeverCheckSystemAccountVisibility() {
        setPrefBoolean(PrivatePref.GLOBAL, "never_check_system_account_visibility", true);
    }

    /** Whether the app runs in its tablet layout (a screen at least 600dp wide at its narrowest). */
    public boolean forHd() {
        // A smallest width of 600dp or more counts as a tablet.
        return DkApp.get().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Whether the system is Android 10 (Q) or later. */
    public boolean systemNoLessThanQ() {
        // API level 29 is Android 10.
        return android.os.Build.VERSION.SDK_INT >= 29;
    }

    public boolean onMiui() {
        return AndroidCompat.isMiui();
    }

    public boolean getPrefBoolean(PrivatePref pref, String key, boolean defaultValue) {
        return prefs(DkApp.get(), pref).getBoolean(key, defaultValue);
    }

    public void setPrefBoolean(PrivatePref pref, String key, boolean value) {
        prefs(DkApp.get(), pref).edit().putBoolean(key, value).apply();
    }

    /** This install's id: made once, then kept. */
    public synchronized String getDeviceId() {
        // This is synchronized so that two first calls cannot each make and store a different id.
        // Clearing the app's data gives a new id.
        SharedPreferences global = prefs(DkApp.get(), PrivatePref.GLOBAL);
        String id = global.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            global.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public String getAppName() {
        return DkApp.get().getPackageName();
    }

    /** The app's id on the store server: its package name. */
    public String getAppIdforStore() {
        return DkApp.get().getPackageName();
    }

    /** Where the book engines keep their own data (fonts, dictionaries); made when first asked. */
    public java.io.File getKernelDirectory() {
        java.io.File dir = new java.io.File(DkApp.get().getFilesDir(), "kernel");
        dir.mkdirs();
        return dir;
    }

    /** Where books sent over Wi-Fi are kept; made when first asked. */
    public java.io.File getWiFiDirectory() {
        java.io.File dir = new java.io.File(getExternalFilesDirectory(), "WiFi");
        dir.mkdirs();
        return dir;
    }

    /** The Wi-Fi folders of the other storage (the secondary storage's, once one is picked). */
    public java.io.File[] getWiFiDirectories() {
        java.io.File secondary = getSecondaryStorageDirectory();
        // With no secondary storage picked, this gives an empty array, never null.
        return secondary == null ? new java.io.File[0] : new java.io.File[]{new java.io.File(secondary, "WiFi")};
    }

    /** Where the fonts that the user adds are kept; made when first asked. */
    public java.io.File getUserFontDirectory() {
        java.io.File dir = new java.io.File(getKernelDirectory(), "fonts");
        dir.mkdirs();
        return dir;
    }

    /** Where the pages that the app's own web servers serve are kept. */
    public String getWwwDirectory() {
        return new java.io.File(DkApp.get().getFilesDir(), "www").getPath();
    }

    /** The book engine's version, which caches of laid-out books are kept with. */
    public String getKernelVersion() {
        return com.duokan.kernel.DkUtils.KERNEL_VERSION;
    }

    /** Where the books bought in the store are downloaded to; made when first asked. */
    public java.io.File getCloudBookDirectory() {
        java.io.File dir = new java.io.File(DkApp.get().getFilesDir(), "books");
        dir.mkdirs();
        return dir;
    }

    /** The version of the device id that DRM licences are issued for (this build's only one). */
    public int getDeviceIdVersion() {
        return 1;
    }

    /** How often the reader has gone to the full app from a free-countdown book (by the book's id). */
    public int getGoToDkFreeCountdown(String bookUuid) {
        // The count is kept per book under "free_countdown_" plus the book's id.
        return prefs(DkApp.get(), PrivatePref.READING).getInt("free_countdown_" + bookUuid, 0);
    }

    public void setGoToDkFreeCountdown(String bookUuid, int count) {
        prefs(DkApp.get(), PrivatePref.READING).edit().putInt("free_countdown_" + bookUuid, count).apply();
    }

    /** The app's own cache folder (not shared). */
    public java.io.File getPrivateCacheDirectory() {
        return DkApp.get().getCacheDir();
    }

    /** Scratch room for the book engines. */
    public java.io.File getTempDirectory() {
        return DkApp.get().getCacheDir();
    }

    /** The installed version's code, or 0 when the package manager does not know it. */
    public int getVersionCode() {
        try {
            return DkApp.get().getPackageManager().getPackageInfo(DkApp.get().getPackageName(), 0).versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // This gives 0 if the package manager does not know the package.
            return 0;
        }
    }

    /** When the version last changed (first seen on this install), in milliseconds. */
    public synchronized long getLastVersionChangeTime() {
        SharedPreferences global = prefs(DkApp.get(), PrivatePref.GLOBAL);
        int version = getVersionCode();
        // The time is reset when none is stored or the stored code differs. For example, an update
        // from 10 to 11 records the time of the first call after it.
        if (!global.contains("version_change_time") || global.getInt("version_code", -1) != version) {
            global.edit().putInt("version_code", version)
                    .putLong("version_change_time", System.currentTimeMillis()).apply();
        }
        // Values written with apply() are read back at once, so the default is used only if the
        // write above failed.
        return global.getLong("version_change_time", System.currentTimeMillis());
    }

    /** Whether the installed version is the first that this install has run (no update since). */
    public synchronized boolean isFreshInstall() {
        SharedPreferences global = prefs(DkApp.get(), PrivatePref.GLOBAL);
        // The first version is stored on the first call, not at install. A first call after an
        // update therefore counts that update as fresh.
        if (!global.contains("first_version_code")) {
            global.edit().putInt("first_version_code", getVersionCode()).apply();
        }
        return global.getInt("first_version_code", 0) == getVersionCode();
    }

    /** When the reader last closed an ad in the reading view, in milliseconds (0: never). */
    public long getReadingXoutTime() {
        return prefs(DkApp.get(), PrivatePref.READING).getLong("reading_xout_time", 0);
    }

    public void setReadingXoutTime() {
        prefs(DkApp.get(), PrivatePref.READING).edit()
                .putLong("reading_xout_time", System.currentTimeMillis()).apply();
    }

    /** How many times books were opened on this install. */
    public int getBookOpenTimes() {
        return prefs(DkApp.get(), PrivatePref.READING).getInt("book_open_times", 0);
    }

    public void increaseBookOpenTimes() {
        prefs(DkApp.get(), PrivatePref.READING).edit().putInt("book_open_times", getBookOpenTimes() + 1).apply();
    }

    public String getReadingBookUuid() {
        return prefs(DkApp.get(), PrivatePref.READING).getString("reading_book_uuid", "");
    }

    /** Records the book being read, which the reader's activity shows when it starts. */
    public void setReadingBookUuid(String bookUuid) {
        prefs(DkApp.get(), PrivatePref.READING).edit().putString("reading_book_uuid", bookUuid).apply();
    }

    /** When the user last did something that shows a liking for the app (a review of more than 3). */
    public void setAdvancedActionTime(long time) {
        setPrefLong(PrivatePref.GLOBAL, "advanced_action_time", time);
    }

    public void setPrefLong(PrivatePref pref, String key, long value) {
        prefs(DkApp.get(), pref).edit().putLong(key, value).apply();
    }

    /** Writes the preferences set so far to storage now. */
    public void commitPrefs() {
        for (PrivatePref pref : PrivatePref.values()) {
            // commit() blocks the calling thread, and every area's file is gone through.
            prefs(DkApp.get(), pref).edit().commit();
        }
    }

    /** The channel the app was distributed through: the manifest's "channel" meta-data, or "". */
    public String getDistChannel() {
        try {
            android.os.Bundle meta = DkApp.get().getPackageManager().getApplicationInfo(
                    DkApp.get().getPackageName(), android.content.pm.PackageManager.GET_META_DATA).metaData;
            // This gives "" if there is no meta-data or no "channel" key.
            return meta == null ? "" : meta.getString("channel", "");
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDeviceType() {
        return android.os.Build.MODEL;
    }

    /** The installed version's name, or "" when the package manager does not know it. */
    public String getVersionName() {
        try {
            String name = DkApp.get().getPackageManager().getPackageInfo(DkApp.get().getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Where the app keeps its databases; made when first asked. */
    /** The app's folder on the shared storage (its own one inside the app's data when there is none). */
    public java.io.File getExternalFilesDirectory() {
        java.io.File dir = DkApp.get().getExternalFilesDir(null);
        // This falls back to the app's internal files folder when the shared storage is
        // unavailable.
        return dir != null ? dir : DkApp.get().getFilesDir();
    }

    /** The name of the app's build: its version name. */
    public String getBuildName() {
        return getVersionName();
    }

    /** Whether notes go to Evernote only over Wi-Fi (the personal setting "evernote_wifi_only", on unless set). */
    public boolean getIsOnlyWifiSyncEvernote() {
        return getPrefBoolean(PrivatePref.PERSONAL, "evernote_wifi_only", true);
    }

    public void setIsOnlyWifiSyncEvernote(boolean wifiOnly) {
        setPrefBoolean(PrivatePref.PERSONAL, "evernote_wifi_only", wifiOnly);
    }

    public java.io.File getDatabaseDirectory() {
        java.io.File dir = new java.io.File(DkApp.get().getApplicationInfo().dataDir, "databases");
        dir.mkdirs();
        return dir;
    }

    /** Whether the event reports are to go out right away (set for a new start of the tracking). */
    public boolean getIsSendNow() {
        return prefs(DkApp.get(), PrivatePref.GLOBAL).getBoolean("is_send_now", false);
    }

    public void setIsSendNow(boolean sendNow) {
        prefs(DkApp.get(), PrivatePref.GLOBAL).edit().putBoolean("is_send_now", sendNow).apply();
    }

    /** The stored early-access flags (JSON), or the given default while none are stored. */
    public String getEarlyAccessData(String defaultValue) {
        return prefs(DkApp.get(), PrivatePref.GLOBAL).getString("early_access_data", defaultValue);
    }

    public void setEarlyAccessData(String data) {
        prefs(DkApp.get(), PrivatePref.GLOBAL).edit().putString("early_access_data", data).apply();
    }

    /** Whether uploads and downloads wait for Wi-Fi (the setting "only_wifi_upload_download", on unless set). */
    public boolean getIsOnlyWifiUploadDownload() {
        return prefs(DkApp.get(), PrivatePref.GLOBAL).getBoolean("only_wifi_upload_download", true);
    }

    /** How the shelf shows its books (the setting "book_shelf_type", on shelves unless set). */
    public BookShelfType getBookShelfType() {
        // valueOf throws for a stored name that is no constant, so renaming a constant breaks
        // shelves already stored with its old name.
        return BookShelfType.valueOf(prefs(DkApp.get(), PrivatePref.GLOBAL).getString("book_shelf_type", BookShelfType.Tradition.name()));
    }

    public void setBookShelfType(BookShelfType type) {
        prefs(DkApp.get(), PrivatePref.GLOBAL).edit().putString("book_shelf_type", type.name()).apply();
    }

    public void setPrefInt(PrivatePref pref, String key, int value) {
        prefs(DkApp.get(), pref).edit().putInt(key, value).apply();
    }

    public int getPrefInt(PrivatePref pref, String key, int defaultValue) {
        return prefs(DkApp.get(), pref).getInt(key, defaultValue);
    }

    public String getPrefString(PrivatePref pref, String key, String defaultValue) {
        return prefs(DkApp.get(), pref).getString(key, defaultValue);
    }

    public void setPrefString(PrivatePref pref, String key, String value) {
        prefs(DkApp.get(), pref).edit().putString(key, value).apply();
    }

    private static int today() {
        // This is the day number since 1970 in UTC, not local time. For example, 1,700,000,000,000
        // ms / 86,400,000 gives day 19675.
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    /** The day (since 1970) that the personal tab last showed the guest's surfing guide (0: never). */
    public int getLastShowGuideViewDay() {
        return getPrefInt(PrivatePref.PERSONAL, "guide_view_day", 0);
    }

    /** Records today as the guide's last day and gives it back. */
    public int updateLastShowGuideViewDay() {
        setPrefInt(PrivatePref.PERSONAL, "guide_view_day", today());
        return today();
    }

    /** Whether the personal tab shows the new user's book recommendation (off unless set). */
    public boolean shouldShowNewbieGuide() {
        // The guide shows only when it has been turned on and not skipped; a skip always wins.
        return getPrefBoolean(PrivatePref.PERSONAL, "newbie_guide", false) && !getPrefBoolean(PrivatePref.PERSONAL, "newbie_guide_skipped", false);
    }

    public void setShouldShowNewBieGuide(boolean show) {
        setPrefBoolean(PrivatePref.PERSONAL, "newbie_guide", show);
    }

    /** The user left the recommendation: it is not shown again. */
    public void setSkipNewbieGuide(boolean skip) {
        setPrefBoolean(PrivatePref.PERSONAL, "newbie_guide_skipped", skip);
    }

    /** The day (since 1970) that the personal tab last showed the hint of expiring coins (0: never). */
    public int getLastShowExpiringCoinHintDay() {
        return getPrefInt(PrivatePref.PERSONAL, "coin_hint_day", 0);
    }

    public void updateLastShowExpiringCoinHintDay() {
        setPrefInt(PrivatePref.PERSONAL, "coin_hint_day", today());
    }

    public boolean isExpiringCoinHintShownToday() {
        return getLastShowExpiringCoinHintDay() == today();
    }

    /** When the store's CDN addresses were last fetched, in milliseconds (0: never). */
    public long getLastGetCDNIpTime() {
        return prefs(DkApp.get(), PrivatePref.STORE).getLong("cdn_ip_time", 0);
    }

    public void setLastGetCDNIpTime(long time) {
        prefs(DkApp.get(), PrivatePref.STORE).edit().putLong("cdn_ip_time", time).apply();
    }

    public java.util.Set<String> getMarketCDNIpOnWifi() {
        return prefs(DkApp.get(), PrivatePref.STORE).getStringSet("cdn_ips_wifi", java.util.Collections.emptySet());
    }

    public void setMarketCDNIpOnWifi(java.util.Set<String> ips) {
        prefs(DkApp.get(), PrivatePref.STORE).edit().putStringSet("cdn_ips_wifi", ips).apply();
    }

    public java.util.Set<String> getMarketCDNIpOnWap() {
        return prefs(DkApp.get(), PrivatePref.STORE).getStringSet("cdn_ips_wap", java.util.Collections.emptySet());
    }

    public void setMarketCDNIpOnWap(java.util.Set<String> ips) {
        prefs(DkApp.get(), PrivatePref.STORE).edit().putStringSet("cdn_ips_wap", ips).apply();
    }

    /** Whether the shared storage that books are kept on is there to read. */
    public boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /** The newest version code that an update check has found (0: none known). */
    public int getNewVersion() {
        return getPrefInt(PrivatePref.GLOBAL, "new_version_code", 0);
    }

    /** The folder on a second storage that the user picked for books (null: none picked). */
    public java.io.File getSecondaryStorageDirectory() {
        String path = getPrefString(PrivatePref.GLOBAL, "secondary_storage", "");
        // An empty path means no storage has been picked.
        return path.isEmpty() ? null : new java.io.File(path);
    }

    public void setSecondaryStorageDirectory(java.io.File directory) {
        // The directory must not be null; its absolute path is what gets stored.
        setPrefString(PrivatePref.GLOBAL, "secondary_storage", directory.getAbsolutePath());
    }

    /** How a shelf item shows: simply, or with its reading progress. */
    public enum BookshelfItemStyle {
        SIMPLE, TRADITIONAL
    }

    public BookshelfItemStyle getBookshelfItemStyle() {
        // As with the shelf type, a stored name that is no constant makes valueOf throw.
        return BookshelfItemStyle.valueOf(getPrefString(PrivatePref.GLOBAL, "bookshelf_item_style", BookshelfItemStyle.TRADITIONAL.name()));
    }

    public void setBookshelfItemStyle(BookshelfItemStyle style) {
        setPrefString(PrivatePref.GLOBAL, "bookshelf_item_style", style.name());
    }

    /** A screen with a cut-out at its top (the system's built-in display has one). */
    public boolean isNotchDevice() {
        // getIdentifier gives 0 when the system has no such resource. A cut-out counts only when
        // the resource's string is non-empty.
        int id = android.content.res.Resources.getSystem().getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        return id != 0 && !android.text.TextUtils.isEmpty(android.content.res.Resources.getSystem().getString(id));
    }

    /** A book opens at the page it was left on (the reading preferences' "read on"). */
    public boolean getKeepReading() {
        return prefs(DkApp.get(), PrivatePref.READING).getBoolean("keep_reading", true);
    }

    public void setKeepReading(boolean keepReading) {
        prefs(DkApp.get(), PrivatePref.READING).edit().putBoolean("keep_reading", keepReading).apply();
    }

    /** The system's font file for Chinese text. */
    public String getSystemFontFileZh() {
        // The files are tried in order, so Noto is preferred when both exist.
        for (String name : new String[]{"NotoSansCJK-Regular.ttc", "DroidSansFallback.ttf"}) {
            java.io.File file = new java.io.File("/system/fonts", name);
            if (file.exists()) {
                return file.getPath();
            }
        }
        // This path is returned even when the file does not exist.
        return "/system/fonts/DroidSansFallback.ttf";
    }
}
