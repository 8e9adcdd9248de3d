package app.reader.ui.widget;

/**
 * A cell of a list that the user checks or unchecks.
 */
public interface PageRange {
    /**
     * Hears a cell change state, with the state it now has.
     */
    interface CheckListener {
        void onCheckedChanged(PageRange cell, boolean checked);
    }

    boolean isChecked();

    void setChecked(boolean checked);
}
