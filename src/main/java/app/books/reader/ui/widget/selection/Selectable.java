package app.books.reader.ui.widget.selection;

import app.reader.ui.widget.mode.BookshelfMode;

/** A list whose items (a section's children) can be checked while it is in edit mode. */
public interface Selectable {
    /**
     * groupPosition picks the section; childPosition picks the item within that section.
     */
    boolean isChildChecked(int groupPosition, int childPosition);

    BookshelfMode getMode();
}
