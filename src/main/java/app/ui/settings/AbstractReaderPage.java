/*
 * Abstract base page that stores the context, a Selectable, a BookItemViewBinder and a
 * ShelfController from its constructor in fields for subclasses to use.
 */
package app.ui.settings;

import android.content.Context;

import app.bookshelf.explorer.ShelfController;
import app.books.reader.ui.widget.selection.Selectable;

public abstract class AbstractReaderPage extends PageLayer {
    protected final Selectable bookStore;
    protected final BookItemViewBinder store;
    protected final ShelfController host;

    public AbstractReaderPage(Context context, Selectable bookStore, BookItemViewBinder store, ShelfController host, ItemHost itemHost) {
        this.context = context;
        this.bookStore = bookStore;
        this.store = store;
        this.host = host;
    }
    protected Context context;
}
