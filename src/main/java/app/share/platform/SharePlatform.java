package app.share.platform;

import android.content.Context;

import app.bookshelf.explorer.PageListMerger;
import app.reader.core.ui.reading.ad.ViewHandler;

/** A source of items put among the shelf's books (its views through the handler), when it is there. */
public interface SharePlatform {
    /**
     * Whether the source is there, so that its items can go among the books.
     */
    boolean isAvailable();

    /** How its items go among the books. */
    PageListMerger createSharer(Context context, ViewHandler viewHandler);
}
