package ad.landing;

import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;

/**
 * Tracks what readers do with the reader's ad items: clicks, downloads and app launches, each
 * logged with the item that it concerns.
 */
public class AdManager implements PlaybackControl {
    private static final SingletonHolder holder = new SingletonHolder();
    private static final String TAG = "AdManager";

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        AdManager manager = (AdManager) holder.get();
        if (manager == null) {
            manager = new AdManager();
            holder.set(manager);
        }
        return manager;
    }

    private void track(String event, ItemInfo item) {
        Logger.getInstance().log(LogLevel.EVENT, TAG, "%s %s", event, item.itemId);
    }

    public void recordClick(ItemInfo item) {
        track("click", item);
    }

    public void trackClick(ItemInfo item) {
        track("download_click", item);
    }

    public void trackDownloadStart(ItemInfo item) {
        track("download_start", item);
    }

    public void trackLaunch(ItemInfo item) {
        track("launch", item);
    }

    public void trackLaunchFailure(ItemInfo item) {
        track("launch_fail", item);
    }

    public void trackLaunchFinish(ItemInfo item) {
        track("launch_end", item);
    }
}
