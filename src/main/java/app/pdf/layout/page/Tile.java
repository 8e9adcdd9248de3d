/*
 * Records one requested region of a page at a given scale, the bitmap SpreadCallbacks assigns to
 * it, and the package-private flags that class reads and writes under its lock. matchScore lets
 * the pool rank existing tiles against a new request. getByteCount and getConfig drive allocation
 * and the budget, and draw paints the bitmap only after the worker has delivered it.
 */
package app.pdf.layout.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import app.graphics.bitmap.BitmapUtils;

public class Tile {
	final SpreadCallbacks callbacks;
	final ViewState requester;
	final Object token;
	final PageLink key;

	/**
	 * Bounds are in pixels at this tile's scale; the same Rect object is kept.
	 */
	private final Rect bounds;
	private final float scale;
	final LayoutInfo format;

	final SpreadCallbacks.TileListener listener;

	/**
	 * Set once the worker has reported the tile as ready or skipped, or has discarded it after a
	 * failure.
	 */
	boolean dispatched;
	boolean loaded;
	/**
	 * True while a caller holds the tile; the worker does not evict its bitmap then.
	 */
	boolean inUse;
	boolean failed;
	boolean finished;
	/**
	 * Owned by the pool; after this tile finishes it may be moved to another tile with the same
	 * config and size.
	 */
	Bitmap bitmap;

	Tile(SpreadCallbacks callbacks, ViewState requester, PageLink key, Rect bounds, LayoutInfo format, float scale, Object token, SpreadCallbacks.TileListener listener) {
		this.callbacks = callbacks;
		this.dispatched = false;
		this.loaded = false;
		this.inUse = false;
		this.finished = false;
		this.failed = false;
		this.bitmap = null;
		this.requester = requester;
		this.key = key;
		this.bounds = bounds;
		this.format = format;
		this.scale = scale;
		this.token = token;
		this.listener = listener;
	}

	// Integer.MAX_VALUE for a full match at the same scale, 0 for no overlap,
	// otherwise the overlap share weighted by the scale ratio.
	public int matchScore(Rect bounds, float scale) {
		// Dividing each rect by its own scale puts both into scale-1 coordinates, so regions at
		// different zoom levels can be compared.
		RectF b = new RectF((float) this.bounds.left / this.scale, (float) this.bounds.top / this.scale,
				(float) this.bounds.right / this.scale, (float) this.bounds.bottom / this.scale);
		RectF r = new RectF((float) bounds.left / scale, (float) bounds.top / scale,
				(float) bounds.right / scale, (float) bounds.bottom / scale);
		if (Float.compare(this.scale, scale) == 0 && b.contains(r)) {
			return Integer.MAX_VALUE;
		}
		// RectF.intersect overwrites b with the overlap, so d1 is the overlap area and d2 the
		// requested area.
		if (b.intersect(r)) {
			double d1 = b.width() * b.height();
			double d2 = r.width() * r.height();
			// Example: a tile at scale 2 with bounds 0,0,200,200 and a request at scale 1 for
			// 0,0,50,100 overlap on 5000 of 5000 units, so the score is 0.5 times
			// Integer.MAX_VALUE, which floors to 1073741823.
			double score = (double) (Math.min(this.scale, scale) / Math.max(this.scale, scale)) * d1 / d2 * Integer.MAX_VALUE;
			return (int) Math.floor(score);
		}
		return 0;
	}

	public Rect getBounds() {
		return bounds;
	}

	public boolean draw(Canvas canvas, float originX, float originY, float scale) {
		assert inUse;
		if (inUse && loaded) {
			assert bitmap != null;
			if (bitmap == null) {
				return false;
			}
			canvas.save();
			// At scale 1 the bitmap is drawn directly; otherwise the translate, scale, translate
			// sequence scales about the origin, so the bitmap's top-left corner stays at originX,
			// originY, and restore undoes it.
			if (Float.compare(scale, 1.0f) == 0) {
				canvas.drawBitmap(bitmap, originX, originY, null);
			} else {
				canvas.translate(originX, originY);
				canvas.scale(scale, scale);
				canvas.translate(-originX, -originY);
				canvas.drawBitmap(bitmap, originX, originY, null);
			}
			canvas.restore();
			return true;
		}
		return false;
	}

	public LayoutInfo getFormat() {
		return format;
	}

	public float getScale() {
		return scale;
	}

	public Object getToken() {
		return token;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Done means dispatched with no bitmap left, after a skip, failure, eviction or handing the
	 * bitmap on; acquire rejects such tiles and the worker removes them.
	 */
	public boolean isDone() {
		return dispatched && bitmap == null;
	}

	public int getWidth() {
		return bounds.width();
	}

	public int getHeight() {
		return bounds.height();
	}

	public int getArea() {
		return bounds.width() * bounds.height();
	}

	public int getByteCount() {
		// Area times bytes per pixel for the config, checked against the budget before allocating.
		return getArea() * BitmapUtils.getBytesPerPixel(getConfig());
	}

	public Bitmap.Config getConfig() {
		// Transparent formats need an alpha channel; opaque ones use 16-bit RGB_565, half the
		// memory of ARGB_8888.
		return format.transparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
	}
}
