package app.ui.settings;

import android.content.Context;

import app.bookshelf.explorer.ShelfController;
import app.reader.core.ui.widget.bookshelf.BookStore;

public abstract class AbstractReaderPage extends PageLayer {
    protected final BookStore bookStore;
    protected final BookItemViewBinder store;
    protected final ShelfController host;

    public AbstractReaderPage(Context context, BookStore bookStore, BookItemViewBinder store, ShelfController host, ItemHost itemHost) {
        this.context = context;
        this.bookStore = bookStore;
        this.store = store;
        this.host = host;
    }
    protected Context context;
}
