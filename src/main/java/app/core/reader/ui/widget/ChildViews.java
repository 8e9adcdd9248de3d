package app.core.reader.ui.widget;

import android.view.View;

/** The rows that a list shows now: how many and each by its index (null where it shows none). */
public interface ChildViews {
    int count();

    /**
     * The index runs from 0 to count() - 1.
     */
    View childAt(int index);
}
