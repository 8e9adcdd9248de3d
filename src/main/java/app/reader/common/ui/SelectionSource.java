package app.reader.common.ui;

import android.view.View;

/** A view of which one child is selected (a tab bar). */
public interface SelectionSource {
    /** Hears the selection move: the view that lost it and the one that has it. */
    interface SelectionChangeListener {
        /**
         * Told the view that lost the selection, the one that has it, and the flag.
         */
        void onSelectionChanged(SelectionSource source, View oldView, View newView, boolean selected);
    }

    int getSelectedIndex();
}
