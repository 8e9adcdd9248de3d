package app.core.reader.view.page.touch;

import android.graphics.Rect;

import app.core.ui.scroll.GestureListener;
import app.pdf.layout.page.PageItem;

/**
 * This callback class is used to inform clients when a user taps on an item of the page.
 */
public interface AnnotationSelectListener extends GestureListener {
	/**
	 * Called when an item was selected.
	 *
	 * @param item   The selected item
	 * @param bounds The location of the selection on the screen
	 */
	void onItemSelected(PageItem item, Rect bounds);
}
