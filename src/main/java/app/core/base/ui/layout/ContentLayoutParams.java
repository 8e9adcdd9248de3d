package app.core.base.ui.layout;

import android.view.ViewGroup;

/** The size of a view that a list shows in its content (an item, the empty view). */
public class ContentLayoutParams extends ViewGroup.LayoutParams {
    /**
     * Width and height take pixel sizes or ViewGroup.LayoutParams' MATCH_PARENT and WRAP_CONTENT.
     */
    public ContentLayoutParams(int width, int height) {
        super(width, height);
    }
}
