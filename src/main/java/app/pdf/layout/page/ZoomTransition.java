/*
 * Holds a zoom's scale, origin, offset, angle and speed, fixed at construction, plus two settable
 * TileRenderer slots, primary and secondary. The PointF arguments are stored as passed, so later
 * changes by the caller show through the getters.
 */
package app.pdf.layout.page;

import android.graphics.PointF;

public class ZoomTransition {

	private final float scale;
	private final PointF origin;
	private final float angle;
	private final PointF offset;
	private final float speed;

	/**
	 * Both slots stay null until their setters are called.
	 */
	private TileRenderer primaryRenderer;
	private TileRenderer secondaryRenderer;

	public ZoomTransition(PointF origin, PointF offset, float scale, float angle, float speed) {
		this.scale = scale;
		this.origin = origin;
		this.offset = offset;
		this.angle = angle;
		this.speed = speed;
	}

	public float getScale() {
		return scale;
	}

	public void setPrimaryRenderer(TileRenderer primaryRenderer) {
		this.primaryRenderer = primaryRenderer;
	}

	public PointF getOrigin() {
		return origin;
	}

	public void setSecondaryRenderer(TileRenderer secondaryRenderer) {
		this.secondaryRenderer = secondaryRenderer;
	}

	public float getAngle() {
		return angle;
	}

	public PointF getOffset() {
		return offset;
	}

	public TileRenderer getPrimaryRenderer() {
		return primaryRenderer;
	}

	public TileRenderer getSecondaryRenderer() {
		return secondaryRenderer;
	}

}
