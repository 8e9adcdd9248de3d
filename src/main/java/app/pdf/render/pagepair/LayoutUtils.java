/*
 * Static helpers that wrap raw values in Offset and PageImage objects and turn a layout model's
 * size, padding and bleed into kernel parser options.
 */
package app.pdf.render.pagepair;

import android.graphics.Rect;

import com.duokan.kernel.DkBox;
import com.duokan.kernel.txtlib.DktParserOption;

public final class LayoutUtils {
    public static long offsetOf(Offset pos) { return pos.getValue(); }

    public static DktParserOption toParserOption(final ProgressModelImpl info) {
        // Sizes are clamped to at least 20, so a width of 0 still yields a 20-unit page box.
        final int width = Math.max(info.width, 20);
        final int height = Math.max(info.height, 20);
        final Rect pad = info.getPadding();

        DktParserOption option = new DktParserOption();

        option.mPageBox = new DkBox();
        option.mPageBox.mX0 = 0;
        option.mPageBox.mY0 = 0;
        option.mPageBox.mX1 = width;
        option.mPageBox.mY1 = height;

        option.mPaddingBox = new DkBox();
        option.mPaddingBox.mX0 = pad.left;
        option.mPaddingBox.mY0 = pad.top;
        // The padding box is stored as inner corners, so e.g. width 600 with right padding 40
        // gives mX1 560.
        option.mPaddingBox.mX1 = width - pad.right;
        option.mPaddingBox.mY1 = height - pad.bottom;

        option.mMeasureType = 0;
        option.mBleed = info.bleed;

        return option;
    }

    public static PageImage rangeOf(Offset start, Offset end) {
        return new PageImage(start, end);
    }

    public static Offset positionOf(long range) {
        return new Offset(range);
    }
}
