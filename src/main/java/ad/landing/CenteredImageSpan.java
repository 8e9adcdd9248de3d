/*
 * Draws an image span so that the icon is centred on the vertical middle of the text line rather
 * than resting on the baseline. TaobaoItemAdBinder uses it for the icon placed before a product
 * title.
 */
package ad.landing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 圖片置中 Span - 調整圖片垂直位置與文字對齊
 *
 * 用於商品標題中的標籤圖示（如天貓、包郵標記等）
 */
class CenteredImageSpan extends ImageSpan {

    // ===== 建構子 =====

    /**
     * 建構式
     * @param drawable 圖片資源
     * @param verticalAlignment 垂直對齊方式
     */
    CenteredImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    // ===== 繪製方法 =====

    /**
     * 繪製圖示
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();

        // 計算垂直置中的 y 座標
        int centerY = y + fontMetrics.descent + y + fontMetrics.ascent;
        // The text's vertical middle is (y+descent + y+ascent)/2, and half the drawable height is
        // subtracted from it. Example: y=100, ascent=-30, descent=8 gives centerY=178; with a
        // bounds bottom of 20, transY=89-10=79, so the icon spans 79..99 around the text middle at
        // 89.
        int transY = centerY / 2 - drawable.getBounds().bottom / 2;

        // 繪製圖示
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        // Saving before the translate and restoring after it keeps the offset from affecting later
        // drawing on the same canvas.
        canvas.restore();
    }
}
