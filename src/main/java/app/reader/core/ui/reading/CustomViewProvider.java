package app.reader.core.ui.reading;

import android.view.View;

/**
 * A page's content that shows a view of its own (a video) in place of the drawn page.
 */
public interface CustomViewProvider {
    /** The view to show over the page; null where it has none. */
    View getCustomView();
}
