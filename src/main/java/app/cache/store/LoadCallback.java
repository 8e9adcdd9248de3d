package app.cache.store;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

import app.privacy.reader.common.async.work.BookItem;
import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.PageDrawableBase;

/**
 * The second store of a folder's tasks: the transfer records that app/download/task2 keeps in it
 * (that package names it TaskStore2). Those records and their runners are not in the build yet, so
 * it takes no items; it only stops with its manager.
 */
public class LoadCallback extends BaseDrawable {

    public LoadCallback(Context context, String folder, String fileName, PageDrawableBase cache, ThreadPoolExecutor executor) {
        super(context, folder, fileName, cache, executor);
    }

    @Override
    protected BookItem createPayload(Item item) {
        throw new UnsupportedOperationException("no runner for " + item.getClass().getName());
    }
}
