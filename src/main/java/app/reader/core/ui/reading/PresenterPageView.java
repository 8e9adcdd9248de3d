/*
 * Shows a callouts image through an ImageView moved by scale and translation, and steps through
 * its callouts by index, where -1 means the whole image fitted and centred. The bitmap is rendered
 * asynchronously and set on the UI thread. Once the view is laid out, it moves to the current
 * index so the transform uses real sizes. moveTo works out the scale and offset and tells an
 * AnnotationData parent; onPageZoomed then stores them, applies them to the image and notifies the
 * marks layer and the scroll listener. getPointAt uses the stored values to place marks.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;
import app.pdf.core.callback.ResultCallback;
import app.pdf.layout.page.FileEntry;
import app.pdf.layout.page.ZoomTransition;
import app.reader.common.util.UiThread;

/**
 * The opened view of a group of callouts (ReadingOverlayView): the image, fitted to the view, zoomed
 * to one callout at a time (its target at the centre, by its scale) or shown whole (-1).
 */
public class PresenterPageView extends BasePageView implements PositionCalculator {
    private final FileEntry callouts;
    private final ImageView imageView;
    private LoadingListener topLayerAssistant = null;
    private ListView2.ScrollPositionListener scrollListener = null;
    private int current = -1;
    private float zoom = 1f;
    private float tx = 0f;
    private float ty = 0f;

    public PresenterPageView(Context context, FileEntry callouts) {
        super(context);
        this.callouts = callouts;
        imageView = new ImageView(context);
        // The pivots at 0,0 make scaling grow from the top-left corner, so the translation alone
        // places the image's origin, which getPointAt relies on.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        callouts.renderAsync(new ResultCallback<Object>() {
            @Override
            public void run(final Object result) {
                // Any result that is not a Bitmap is ignored; the bitmap is posted because the
                // callback may not run on the UI thread.
                if (result instanceof Bitmap) {
                    UiThread.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap((Bitmap) result);
                        }
                    });
                }
            }
        });
        // Before layout the width is 0 and the fit falls back to 1; this reapplies the current
        // index once sizes are known.
        DisplayUtils.postWhenLaidOut(this, new Runnable() {
            @Override
            public void run() {
                moveTo(current);
            }
        });
    }

    /** The marks' layer, told which callout shows (onProgress) and when the image is shown or closed. */
    public void setTopLayerAssistant(LoadingListener assistant) {
        this.topLayerAssistant = assistant;
    }

    /** Told each time the image moves. */
    public void setOnScrollListener(ListView2.ScrollPositionListener listener) {
        this.scrollListener = listener;
    }

    public void postOnLayout(Runnable action) {
        DisplayUtils.postWhenLaidOut(this, action);
    }

    /** The scale at which the whole image fits the view. */
    public float getMinZoomFactor() {
        // A zero view or image size gives 1 instead of dividing by zero. Example: a 1080x1920 view
        // and a 2160x2880 image give min(0.5, 0.667) = 0.5.
        if (getWidth() == 0 || getHeight() == 0 || callouts.getWidth() <= 0 || callouts.getHeight() <= 0) {
            return 1f;
        }
        return Math.min((float) getWidth() / callouts.getWidth(), (float) getHeight() / callouts.getHeight());
    }

    public float getZoomFactor() {
        return zoom;
    }

    @Override
    public float getFitScale() {
        return getMinZoomFactor();
    }

    public int getCurrentIndex() {
        return current;
    }

    @Override
    public void moveTo(int index) {
        // Indexes outside -1 to count-1 are ignored and leave the state as it was.
        if (index < -1 || index >= callouts.getCalloutCount()) {
            return;
        }
        current = index;
        float fit = getMinZoomFactor();
        float scale;
        float x;
        float y;
        if (index == -1) {
            // Whole image, centred. With the numbers above: scale 0.5, x = 0, y = (1920 - 1440) /
            // 2 = 240.
            scale = fit;
            x = (getWidth() - callouts.getWidth() * scale) / 2;
            y = (getHeight() - callouts.getHeight() * scale) / 2;
        } else {
            ZoomTransition callout = callouts.getCallout(index);
            // The callout's scale multiplies the fit, and its origin lands at the view's centre.
            // Example: fit 0.5 and callout scale 2 give 1.0; origin (500,700) gives x = 540 - 500
            // = 40 and y = 960 - 700 = 260.
            scale = fit * callout.getScale();
            x = getWidth() / 2f - callout.getOrigin().x * scale;
            y = getHeight() / 2f - callout.getOrigin().y * scale;
        }
        if (getParent() instanceof AnnotationData) {
            ((AnnotationData) getParent()).onPageSelected(index, true);
        }
        onPageZoomed(index, scale, x, y);
    }

    @Override
    public void moveToPrevious() {
        // Moving back from -1 stays at -1 and reapplies the whole-image view.
        moveTo(Math.max(-1, current - 1));
    }

    @Override
    public void moveToNext() {
        // At the last callout the index stays put; with no callouts this gives -1.
        moveTo(Math.min(callouts.getCalloutCount() - 1, current + 1));
    }

    @Override
    public void onPageZoomed(int index, float scale, float tx, float ty) {
        // Kept for getPointAt.
        this.zoom = scale;
        this.tx = tx;
        this.ty = ty;
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        imageView.setTranslationX(tx);
        imageView.setTranslationY(ty);
        if (topLayerAssistant != null) {
            topLayerAssistant.onProgress(index);
        }
        if (scrollListener != null) {
            scrollListener.onViewScrolled(null, true);
        }
    }

    /** Where the mark of the callout at the index is, in the view's coordinates. */
    @Override
    public PointF getPointAt(View view, int index) {
        PointF target = callouts.getCallout(index).getOrigin();
        // Example: with tx 40, ty 260 and zoom 1, origin (500,700) maps to (540,960), the view's
        // centre.
        return new PointF(tx + target.x * zoom, ty + target.y * zoom);
    }

    @Override
    public void selectPage(int pageIndex) {
        moveTo(pageIndex);
    }

    @Override
    public void clearSelection() {
        moveTo(-1);
    }

    @Override
    public void hideHighlight() {
        // Clears the layer's highlight without moving the image.
        if (topLayerAssistant != null) {
            topLayerAssistant.onProgress(-1);
        }
    }

    @Override
    public void onShow() {
        // After the base class's own handling, the layer gets onDismiss on show and onFinish on
        // collapse.
        super.onShow();
        if (topLayerAssistant != null) {
            topLayerAssistant.onDismiss();
        }
    }

    @Override
    public void onCollapse() {
        super.onCollapse();
        if (topLayerAssistant != null) {
            topLayerAssistant.onFinish();
        }
    }
}
