package app.ui.settings;

import app.core.reader.data.bookshelf.BookFetcher;

/** What the cloud tab's rows ask of the shelf: a downloaded book's row picked, a cloud file's book fetched. */
public interface BaseDrawable {
    void select(CloudItem item);

    /**
     * The listener hears the book once the cloud file's fetch ends.
     */
    void fetch(CloudItem item, BookFetcher.ResultListener listener);
}
