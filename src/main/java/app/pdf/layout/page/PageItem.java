package app.pdf.layout.page;

import android.graphics.Rect;

import java.util.concurrent.Future;

import app.pdf.core.callback.ResultCallback;

/**
 * Core page item.
 */
public interface PageItem {

	Future renderAsync(ResultCallback resultCallback);

	Future preloadAsync(ResultCallback resultCallback);

	/**
	 * Returns width
	 * @return width
	 */
    int getWidth();

	/**
	 * Returns height
	 * @return height
	 */
    int getHeight();

	float getScaleX();
	float getScaleY();

	/**
	 * Returns alpha
	 * @return alpha
	 */
	float getAlpha();

	boolean isLocked();

	PageEntry getLayer();

    Rect getFrame();
}
