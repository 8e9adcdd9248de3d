package app.core.ui.scroll;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Detects a pan: once the finger is the drag threshold away from where it went down, heading
 * between the least and the greatest angle, each move is a step of the pan. The angle, in degrees
 * from 0 to 360, is that of the way back to the start: a pan to the right heads at 180. A press that
 * starts within the over-scroll margin of the view's edges does not pan. On an axis (1 horizontal,
 * 2 vertical) the angle is taken from that axis, either way along it: from -90 to 90, so -30 to 30
 * on the horizontal axis is a pan left or right. A pointer count pans only with that many fingers.
 */
public class PanScroller extends GestureHandler {
    private float dragThreshold = 0f;
    private float minAngle = 0f;
    /**
     * The defaults 0 and 360 accept a pan in any direction.
     */
    private float maxAngle = 360f;
    private int overScrollMargin = 0;
    private PointF down = null;
    private PointF last = null;
    private boolean panning = false;
    private int axis = 0;
    private int pointerCount = 0;
    private Interpolator interpolator = null;

    public void setDragThreshold(float threshold) {
        this.dragThreshold = threshold;
    }

    public void setMinAngle(float angle) {
        this.minAngle = angle;
    }

    public void setMaxAngle(float angle) {
        this.maxAngle = angle;
    }

    /** 0: any way (the default); 1: along the horizontal axis; 2: along the vertical axis. */
    public void setAxis(int axis) {
        this.axis = axis;
    }

    /** Pans only with this many fingers down; 0 for any. */
    public void setPointerCount(int count) {
        this.pointerCount = count;
    }

    /** The easing with which a pan that ends settles (for its handler's animation). */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public void setOverScrollMargin(int margin) {
        this.overScrollMargin = margin;
    }

    @Override
    protected void onStart(View view, boolean restart) {
        down = null;
        last = null;
        panning = false;
    }

    @Override
    protected void handleTouch(View view, MotionEvent event, boolean consumed, GestureListener listener) {
        // Once panning, events that earlier handlers used up still pan.
        if (!(listener instanceof PanListener) || (consumed && !panning)) {
            setDetecting(false);
            return;
        }
        PointF point = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = point;
                last = point;
                // A point exactly at the margin still pans. With width 100 and margin 10, a down
                // at x below 10 or above 90 does not.
                if (overScrollMargin > 0 && (point.x < overScrollMargin || point.y < overScrollMargin
                        || point.x > view.getWidth() - overScrollMargin || point.y > view.getHeight() - overScrollMargin)) {
                    setDetecting(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // With no down seen, the first move becomes the start and does not pan.
                if (down == null) {
                    down = point;
                    last = point;
                } else if (panning) {
                    PointF from = last;
                    last = point;
                    ((PanListener) listener).onPan(this, view, from, new PointF(point.x - from.x, point.y - from.y));
                } else if (PointF.length(point.x - down.x, point.y - down.y) >= dragThreshold) {
                    // With the wrong number of fingers the handler keeps detecting, and the next
                    // move is tried again.
                    if (pointerCount > 0 && event.getPointerCount() != pointerCount) {
                        return;
                    }
                    double angle;
                    // The absolute value folds both directions into -90 to 90. A move of 10 right
                    // and 10 down gives atan2(-10, 10), which is -45.
                    if (axis == 1) {
                        angle = Math.toDegrees(Math.atan2(down.y - point.y, Math.abs(down.x - point.x)));
                    } else if (axis == 2) {
                        angle = Math.toDegrees(Math.atan2(down.x - point.x, Math.abs(down.y - point.y)));
                    } else {
                        // This is the angle of the way back to the down point, raised into 0 to
                        // 360. A move straight right gives atan2(0, negative), which is 180.
                        angle = Math.toDegrees(Math.atan2(down.y - point.y, down.x - point.x));
                        if (angle < 0) {
                            angle += 360;
                        }
                    }
                    // A heading outside the range ends the pan for the rest of the gesture.
                    if (angle < minAngle || angle > maxAngle) {
                        setDetecting(false);
                        return;
                    }
                    // The first step runs from the down point. Every later step runs from where
                    // the one before it ended.
                    panning = true;
                    last = point;
                    ((PanListener) listener).onPan(this, view, down, new PointF(point.x - down.x, point.y - down.y));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel ends the pan. A new one starts only at the next reset.
                setDetecting(false);
                break;
            default:
                break;
        }
    }
}
