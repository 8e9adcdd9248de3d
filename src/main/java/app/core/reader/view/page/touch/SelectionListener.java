package app.core.reader.view.page.touch;

import android.util.Pair;

import app.core.ui.scroll.GestureListener;
import app.reader.core.ui.reading.PageView;

/**
 * This class implements an abstract gesture listener, whose implementation method are called by the touch handler to inform about interactions with the view container that it is attached to.
 */
public interface SelectionListener extends GestureListener {
	/**
	 * Informs the listener that a user selected a word on this page {@code PageView} view.
	 *
	 * @param pair The selected word on a {@code PageView} view
	 */
	void onSelect(Pair<PageView, Integer> pair);
}
