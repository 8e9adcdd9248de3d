package app.cache.store;

import android.content.Context;

import java.io.File;

import app.privacy.reader.common.async.work.BookItem;
import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.PageDrawableBase;

/**
 * Runs a batch: each url goes into the download queue of the batch's folder and name (the primary
 * store of its {@link TaskManager2}); a local path has to name a file that is there.
 */
public class PendingItem extends BookItem<BitmapProvider> {

    public PendingItem(Context context, BitmapProvider batch, PageDrawableBase cache) {
        super(context, batch, cache);
    }

    @Override
    protected Item.Step createStep(int attempt) {
        BitmapProvider batch = getItem();
        // Local batch: nothing is copied; every path only has to be an existing file.
        if (!batch.isUrl()) {
            for (String path : batch.getEntries()) {
                if (!new File(path).isFile()) {
                    // The first missing file fails the whole batch; an empty batch succeeds.
                    return Item.Step.of(-1, false, false);
                }
            }
            return Item.Step.of(0, false, false);
        }
        // The step succeeds once each URL is queued, not when its download ends.
        DocumentStore store = TaskManager2.getInstance(getContext(), batch.getFolder(), batch.getFileName()).getPrimaryStore();
        for (String url : batch.getEntries()) {
            // The target name comes from the URL alone.
            store.startTask(store.obtainInfo(url, null, BitmapProvider.targetName(url), 0));
        }
        return Item.Step.of(0, false, false);
    }
}
