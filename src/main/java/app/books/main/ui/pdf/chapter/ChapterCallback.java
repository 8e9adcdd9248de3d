/*
 * Lets chapter list code report selection changes and closed pages.
 */
package app.books.main.ui.pdf.chapter;

public interface ChapterCallback {

    public void onSelectionChanged();

    public void onClose();
}
