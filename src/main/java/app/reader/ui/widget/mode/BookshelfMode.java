package app.reader.ui.widget.mode;

/** Whether a shelf's list is browsed (Normal) or its items are being picked (Edit). */
public enum BookshelfMode {
    /**
     * Browsing the list; Edit is the picking state.
     */
    Normal,
    Edit
}
