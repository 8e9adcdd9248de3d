package app.core.ui.scroll;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * The scroller of a ScrollController: the platform's OverScroller, whose interpolator may be
 * changed, with its current velocity split along x and y.
 */
public class SingletonHolder {
    private final Context context;
    private OverScroller scroller;

    public SingletonHolder(Context context) {
        this.context = context;
        this.scroller = new OverScroller(context);
    }

    /** Takes effect from the next scroll; a running one stops. */
    public void setInterpolator(Interpolator interpolator) {
        // The running scroll is stopped before the swap. The new OverScroller starts idle, so the
        // old one's position and target are not carried over.
        scroller.forceFinished(true);
        scroller = new OverScroller(context, interpolator);
    }

    public boolean computeScrollOffset() {
        return scroller.computeScrollOffset();
    }

    public int getCurrX() {
        return scroller.getCurrX();
    }

    public int getCurrY() {
        return scroller.getCurrY();
    }

    public int getFinalX() {
        return scroller.getFinalX();
    }

    public int getFinalY() {
        return scroller.getFinalY();
    }

    public boolean isFinished() {
        return scroller.isFinished();
    }

    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    public void abortAnimation() {
        scroller.abortAnimation();
    }

    public boolean springBack(int startX, int startY, int minX, int maxX, int minY, int maxY) {
        return scroller.springBack(startX, startY, minX, maxX, minY, maxY);
    }

    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY, int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        scroller.startScroll(startX, startY, dx, dy, duration);
    }

    /** Scrolls the distance in the direction of the velocity, over the duration. */
    public void startScrollWithVelocity(int startX, int startY, int duration, int distance, int velocityX, int velocityY) {
        // The distance is split along the velocity's direction. For velocity (300, 400) the speed
        // is 500, so a distance of 100 gives dx 60 and dy 80.
        double speed = Math.hypot(velocityX, velocityY);
        // A zero velocity has no direction, so the scroll starts without moving.
        int dx = speed == 0 ? 0 : (int) Math.round(distance * velocityX / speed);
        int dy = speed == 0 ? 0 : (int) Math.round(distance * velocityY / speed);
        scroller.startScroll(startX, startY, dx, dy, duration);
    }

    public float getCurrVelocityX() {
        // OverScroller reports only the speed, so it is split along the direction still left to
        // go. With (30, 40) remaining and speed 1000, x gets 600.
        return velocityPart(scroller.getFinalX() - scroller.getCurrX(), scroller.getFinalY() - scroller.getCurrY());
    }

    public float getCurrVelocityY() {
        return velocityPart(scroller.getFinalY() - scroller.getCurrY(), scroller.getFinalX() - scroller.getCurrX());
    }

    private float velocityPart(int along, int across) {
        double length = Math.hypot(along, across);
        // The scroller is already at its final point, so there is no direction; the part is 0.
        return length == 0 ? 0f : (float) (scroller.getCurrVelocity() * along / length);
    }
}
