/*
 * Callback that MarginTapHandler calls when a drag point lands inside the content bounds.
 */
package app.core.reader.view.page.touch;

import app.core.ui.scroll.GestureListener;

public interface MarginTapListener extends GestureListener {
    void onMarginTap();
}
