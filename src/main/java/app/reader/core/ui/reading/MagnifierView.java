/*
 * Draws a lens showing the part of a source view around the touch point. That region is rendered
 * into an offscreen buffer the size of the frame bitmap, cut to the mask's shape, and overlaid
 * with the frame. The buffer is drawn above the anchor point, or below it when there isn't room.
 * setSourceView and setPoints supply the inputs, and onDraw does nothing until a source view and
 * an anchor point exist.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.graphics.bitmap.BitmapUtils;
import app.reader.res.R;

public class MagnifierView extends View {

    private final Bitmap magnifierBitmap;
    private final Bitmap maskBitmap;
    /**
     * Reused on every draw through bufferCanvas.
     */
    private final Bitmap magnifierBuffer;
    private View sourceView;
    /**
     * Pixel size of the copied source region, 115 by 100 dp, centred inside the frame bitmap.
     */
    private final int magnifierWidth;
    private final int magnifierHeight;
    private Point touchPoint;
    private Point anchorPoint;
    private final Canvas bufferCanvas;
    private final Paint maskPaint;

    public MagnifierView(final Context context) {
        super(context);
        magnifierBitmap = BitmapUtils.decodeResource(getContext(), R.drawable.reading__shared__magnifier);
        maskBitmap = BitmapUtils.decodeResource(getContext(), R.drawable.reading__shared__magnifier_mask);
        magnifierBuffer = BitmapUtils.createBitmap(magnifierBitmap.getWidth(), magnifierBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        magnifierWidth = DisplayUtils.dpToPx(getContext(), 115.0f);
        magnifierHeight = DisplayUtils.dpToPx(getContext(), 100.0f);
        bufferCanvas = new Canvas(magnifierBuffer);
        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setPoints(final Point touchPoint, final Point anchorPoint) {
        this.touchPoint = touchPoint;
        this.anchorPoint = anchorPoint;
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);

        if (sourceView == null || anchorPoint == null)
        {
            return;
        }

        // touchPoint is read here, so setPoints must supply it. With a 230 px region, touch x 50
        // and a 1080 px view: 50 - 115 = -65, min with 850 keeps -65, and max lifts it to 0.
        final int sourceLeft = Math.max(0, Math.min(touchPoint.x - magnifierWidth / 2, sourceView.getWidth() - magnifierWidth));
        final int sourceTop = Math.max(0, Math.min(touchPoint.y - magnifierHeight / 2, sourceView.getHeight() - magnifierHeight));
        // Without room above the anchor the magnifier is mirrored and drawn below it
        final boolean flip = anchorPoint.y - magnifierBitmap.getHeight() < 0;
        // Horizontal placement is clamped to the source view's width, not this view's.
        final int targetLeft = Math.max(0, Math.min(anchorPoint.x - magnifierBitmap.getWidth() / 2, sourceView.getWidth() - magnifierBitmap.getWidth()));
        final int targetTop = flip ? anchorPoint.y : anchorPoint.y - magnifierBitmap.getHeight();

        // Cleared to transparent so pixels from the previous draw don't remain outside the new
        // content.
        magnifierBuffer.eraseColor(0);
        bufferCanvas.save();
        // The first shift centres the region inside the frame; the second moves the source so that
        // sourceLeft and sourceTop land at the region's origin.
        bufferCanvas.translate((magnifierBitmap.getWidth() - magnifierWidth) / 2, (magnifierBitmap.getHeight() - magnifierHeight) / 2);
        bufferCanvas.translate(-sourceLeft, -sourceTop);
        sourceView.draw(bufferCanvas);
        bufferCanvas.translate(sourceLeft, sourceTop);
        bufferCanvas.restore();

        bufferCanvas.save();
        if (flip)
        {
            bufferCanvas.translate(0, magnifierBitmap.getHeight());
            bufferCanvas.scale(1, -1);
        }
        // DST_IN keeps buffer pixels only where the mask is opaque. When flipped, the mask and
        // frame are mirrored about the buffer's height, but the copied content is not.
        bufferCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        bufferCanvas.drawBitmap(magnifierBitmap, 0, 0, null);
        bufferCanvas.restore();

        canvas.drawBitmap(magnifierBuffer, targetLeft, targetTop, null);
    }

    public void setSourceView(final View sourceView)
    {
        // A null argument is ignored, so a source view, once set, can't be cleared here.
        if (sourceView != null)
        {
            this.sourceView = sourceView;
        }
    }
}
