/*
 * Stacks the overlays over the pages, last added on top. While any overlay shows, a touch down
 * outside the top overlay's item, when that overlay is unopened and allows it, removes that
 * overlay and eats the touch.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The layer of AnnotationContainer that shows the overlays (AnnotationData) over the pages; a touch
 * outside an overlay's item (where it allows it) takes it away.
 */
public class AnnotationLayer extends FrameLayout {

    public AnnotationLayer(Context context) {
        super(context);
    }

    public void showAnnotation(AnnotationData data) {
        addView(data, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        data.setFocusable(data.isOverlayFocusable());
        data.onShow();
    }

    public void clearAnnotations() {
        // Walking from the end keeps the lower indices valid while removing. Each overlay is
        // detached before its onHide.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            AnnotationData data = (AnnotationData) getChildAt(i);
            removeViewAt(i);
            data.onHide();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // With no overlays, returns false so touches reach the views beneath.
        if (getChildCount() == 0) {
            return false;
        }
        AnnotationData top = (AnnotationData) getChildAt(getChildCount() - 1);
        // Every overlay fills the layer, so the touch's coordinates match the item's bounds. An
        // opened overlay is never dismissed this way.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !top.isExpanded() && top.isDismissOnOutside()
                && !top.getOriginBounds().contains((int) event.getX(), (int) event.getY())) {
            removeView(top);
            top.onHide();
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
