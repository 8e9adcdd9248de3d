/*
 * Handles a tap on an ad item. The tap is ignored while the enclosing list has not been idle long
 * enough, or when the item has no image URL. Otherwise the click is recorded with AdManager, the
 * stats counter is bumped and the launcher is started.
 */
package ad.landing;

import android.text.TextUtils;
import android.view.View;

import app.launch.Launcher;

public class AdClickListener implements View.OnClickListener {
    private final AdStats clickCallback;
    private final ItemInfo item;

    private final View view;
    private final Launcher tracker;

    public AdClickListener(ItemInfo item, View view, AdStats statsObj, Launcher tracker) {
        this.item = item;
        this.clickCallback = statsObj;
        this.view = view;
        this.tracker = tracker;
    }

    @Override
    public void onClick(View v) {
        // Rejects taps that arrive before the nearest ListView2 has been idle for the required
        // time, such as taps made while scrolling.
        if (!ViewIdleChecker.isIdleForAd(this.view)) {
            return;
        }
        if (TextUtils.isEmpty(this.item.imageUrl)) {
            return;
        }
        AdManager.getInstance().recordClick(this.item);
        this.clickCallback.incrementSkips();
        this.tracker.launch();
    }
}
