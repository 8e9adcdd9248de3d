/*
 * Base class for tile renderers that set themselves up lazily in two stages. onInitialize runs
 * before the first size query or draw, and onConfigure runs after it before the first draw.
 * Changing zoom factor, rotation, offsets, grid size or maximum zoom resets both stages, so the
 * next call repeats them with the new values, while setQuality resets nothing. Subclasses do the
 * drawing in renderTile.
 */
package app.pdf.layout.page;

import android.graphics.Bitmap;
import android.graphics.Rect;

public abstract class TileRenderer {

	/**
	 * Each flag records that its stage has run since the last invalidate.
	 */
	private boolean initialized = false;
	private boolean configured = false;

	private int rotation = 0;
	private int width = 0;
	private int height = 0;

	private int quality = 0;
	private float zoomFactor = 1.2f;
	private float offsetX = 0.0f;
	private float offsetY = 0.0f;
	private float maxZoom = 4.0f;
	private int gridSize = 12;

	public float getZoomFactor() {
		return zoomFactor;
	}

	/**
	 * Protected setter for subclasses; getWidth and getHeight return these values after
	 * initialization.
	 */
	protected void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		// Runs onInitialize first so the size matches the current settings.
		ensureInitialized();
		return width;
	}

	public int getHeight() {
		ensureInitialized();
		return height;
	}

	private void ensureInitialized() {
		if (!initialized) {
			onInitialize();
			initialized = true;
		}
	}

	protected abstract void onInitialize();

	/**
	 * Initialization always precedes configuration on this path.
	 */
	private void prepare() {
		ensureInitialized();
		if (!configured) {
			onConfigure();
			configured = true;
		}
	}

	protected abstract void onConfigure();

	/**
	 * Clears both stages rather than running them, so setup cost is paid only by the next query or
	 * draw.
	 */
	private void invalidate() {
		initialized = false;
		configured = false;
	}

	public int getRotation() {
		return rotation;
	}

	/**
	 * Invalidation is skipped when the value is unchanged; the other geometry setters follow the
	 * same rule.
	 */
	public void setZoomFactor(float zoomFactor) {
		if (this.zoomFactor != zoomFactor) {
			this.zoomFactor = zoomFactor;
			invalidate();
		}
	}

	public void setRotation(int rotation) {
		if (this.rotation != rotation) {
			this.rotation = rotation;
			invalidate();
		}
	}

	/**
	 * The first draw after any setting change does the initialize and configure work before
	 * rendering into bmp.
	 */
	public void draw2(Bitmap bmp, Rect bounds) {
		prepare();
		renderTile(bmp, bounds);
	}

	protected abstract void renderTile(Bitmap bmp, Rect bounds);

	public void setOffsetX(float offsetX) {
		if (this.offsetX != offsetX) {
			this.offsetX = offsetX;
			invalidate();
		}
	}

	public void setOffsetY(float offsetY) {
		if (this.offsetY != offsetY) {
			this.offsetY = offsetY;
			invalidate();
		}
	}

	public void setGridSize(int gridSize) {
		if (this.gridSize != gridSize) {
			this.gridSize = gridSize;
			invalidate();
		}
	}

	public void setMaxZoom(float maxZoom) {
		if (this.maxZoom != maxZoom) {
			this.maxZoom = maxZoom;
			invalidate();
		}
	}

	/**
	 * Unlike the other setters, quality does not reset initialization or configuration.
	 */
	public void setQuality(int quality) {
		this.quality = quality;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Returns the int grid size widened to float.
	 */
	public float getGridSize() {
		return gridSize;
	}
}
