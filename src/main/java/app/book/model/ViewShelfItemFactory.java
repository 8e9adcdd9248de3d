/*
 * Builds a ViewShelfItem from a view created by a ViewHandler on each fetch.
 */
package app.book.model;

import android.content.Context;
import android.view.View;

import app.reader.core.ui.reading.ad.ViewHandler;
import app.reader.core.util.Strings;

public class ViewShelfItemFactory implements PageSource {
    private final Context context;
    private final ViewHandler viewFactory;

    public ViewShelfItemFactory(Context context, ViewHandler viewFactory) {
        this.context = context;
        this.viewFactory = viewFactory;
    }

    @Override
    public ViewShelfItem fetch() {
        View view = this.viewFactory.createView(this.context, null, new String[]{Strings.get("")}, Integer.MAX_VALUE, false);
        // No view means no item; callers must handle a null result.
        if (view == null) {
            return null;
        }
        // Each call wraps a newly created view, so items compare equal only when their view tags
        // are equal.
        return new ViewShelfItem(view);
    }
}
