package app.reader.core.ui.widget;

import android.widget.Checkable;

/**
 * An item of a list that the user checks, one of a group; it tells its listener when its check
 * changes.
 */
public interface SelectableItem extends Checkable {

    interface CheckedListener {
        /**
         * Called with the item and its new check state.
         */
        void onSelectionChanged(SelectableItem item, boolean checked);
    }
}
