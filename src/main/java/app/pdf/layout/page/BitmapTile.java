/*
 * Abstract document tile with an anchor and a size that renders a bitmap on request.
 */
package app.pdf.layout.page;

import android.graphics.Bitmap;

public abstract class BitmapTile {

	public abstract Anchor getPosition();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract Bitmap renderTile(final int width, final int height);

}
