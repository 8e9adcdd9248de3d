package app.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.core.ui.scroll.ScrollAdapterView;

/** The list of a dialog or a page (a {@link ScrollAdapterView}), as layouts name it. */
public class ItemListView extends ScrollAdapterView {
    public ItemListView(Context context) {
        super(context);
    }

    public ItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
