/*
 * Fills its bounds with a grid of bitmaps decoded from resources, cycling through them in order.
 */
package app.reader.core.ui.reading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class TiledBitmapDrawable extends Drawable {
	final ReadingPrefs host;

	private final Bitmap[] bitmaps;

	public TiledBitmapDrawable(ReadingPrefs host, int... resIds) {
		this.host = host;
		bitmaps = new Bitmap[resIds.length];
		for (int i = 0; i < bitmaps.length; ++i) {
			// Decoded once here. draw needs at least one resource id because it reads bitmaps[0].
			bitmaps[i] = BitmapFactory.decodeResource(host.context.getResources(), resIds[i]);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap tile = bitmaps[0];
		int tileHeight = tile.getHeight();
		int tileWidth = tile.getWidth();
		int index = 0;
		Rect bounds = getBounds();
		// The step size comes from the first bitmap. index advances per tile and once more per
		// row, so with two bitmaps and three columns, row 0 uses bitmaps 0,1,0 and row 1 starts at
		// index 4.
		for (int y = bounds.top; y < bounds.bottom; y += tileHeight, ++index) {
			for (int x = bounds.left; x < bounds.right; x += tileWidth, ++index) {
				tile = bitmaps[index % bitmaps.length];
				if (canvas.getDensity() > 0) {
					tile.setDensity(canvas.getDensity());
				}
				canvas.drawBitmap(tile, x, y, null);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
