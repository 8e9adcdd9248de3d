package app.books.reader.ui.widget.selection;

/** Whether a list lets several items be checked at once, or one only (Radio). */
public enum SelectionType {
    Multiple,
    Radio
}
