package app.pdf.layout.page;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Page item backed by a bitmap.
 */
public interface RenderedItem extends PageItem {

	Rect getBounds();

	boolean isVisible();

	boolean isLoaded();

	/**
	 * Graphic bitmap
	 *
	 * @return bitmap
	 */
	Bitmap getBitmap();

}
