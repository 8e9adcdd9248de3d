package ad.landing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.duokan.reader.ReaderEnv;

import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;

public class ReadingTimeUtil {

    /**
     * @return if the latest reading time is less than 6 hours ago.
     */
    public static boolean isRecentlyRead() {
        long current = System.currentTimeMillis();
        long xOutHours = 6 * 60 * 60 * 1000;
        return current - ReaderEnv.get().getReadingXoutTime() < xOutHours;
    }

    /**
     * @return false if the app channel matches and the version changed less than 7 days ago
     */
    public static boolean shouldShow(Context context) {
        String channel = ReaderUtils.getAppChannel(context);
        if (TextUtils.equals(channel, Strings.decode(""))) {
            long lastRefresh = ReaderEnv.get().getLastVersionChangeTime();
            long offset = System.currentTimeMillis() - lastRefresh;

            if (offset / (24 * 60 * 60 * 1000) < 7) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return if the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void markReadingTime() {
        ReaderEnv.get().setReadingXoutTime();
    }
}
