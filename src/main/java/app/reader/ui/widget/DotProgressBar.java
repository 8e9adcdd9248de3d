/*
 * Draws a horizontal row of dots as a progress indicator: a highlight drawable marks the current
 * position and a normal drawable fills the rest. Layout supplies the view size, and updateOffset
 * derives from it where the row starts. On each draw, the dot count may be recomputed from the
 * width, and the current index may be derived from a stored percentage. A Painter chosen once at
 * construction then places the dots. Once a percentage is set, it recomputes the index on every
 * draw and overrides setCurrentIndex.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.core.ui.scroll.DisplayUtils;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class DotProgressBar extends View {

    private int nums = 0;//小圆点的数量
    /**
     * Distance from the left padding edge to the first dot, recomputed by updateOffset from the
     * inner width and the dot count.
     */
    private float offsetX = 0;
    private final boolean continuous;
    private int viewHeight;
    private int viewWidth = 0;
    private final Drawable highlightDrawable;
    private final Drawable normalDrawable;
    private int currentIndex = 0;
    /**
     * Null until setPercentage is called; from then on onDraw derives currentIndex from it.
     */
    private Float percentage = null;
    private Paint paint = null;
    private final String drawPosition;
    /**
     * When true, onDraw recomputes nums from the view width, so a value passed to setNums is
     * replaced at the next draw.
     */
    private boolean widthAdaptive = true;

    private final int dotSize;//小圆点的尺寸
    private final int gap = DisplayUtils.dip2px(getContext(), 2);
    /**
     * Fixed at construction by the continuous attribute; it reads offsetX, currentIndex and nums
     * at draw time.
     */
    private final Painter painter;

    public DotProgressBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context
                .obtainStyledAttributes(attrs, AppResources.styleable.DotProgressBar);
        this.continuous = typedArray //为 true 时高亮当前及之前的点,否则只高亮当前点
                .getBoolean(AppResources.styleable.DotProgressBar_draw_continous, true);
        // Both drawables fall back to the shared progress resources when the attribute is absent;
        // their intrinsic sizes, not dotSize, set the drawn dot size.
        highlightDrawable = this.getResources().getDrawable(typedArray.getResourceId(
                AppResources.styleable.DotProgressBar_highlight_resource,
                AppResources.DrawableIds.general__shared__jindu_01
        ));
        normalDrawable = this.getResources().getDrawable(typedArray.getResourceId(
                AppResources.styleable.DotProgressBar_normal_resource,
                AppResources.DrawableIds.general__shared__jindu_02
        ));
        this.drawPosition = this.normalizePosition(typedArray
                .getString(AppResources.styleable.DotProgressBar_draw_position));
        this.widthAdaptive = typedArray.
                getBoolean(AppResources.styleable.DotProgressBar_width_adaptive, true);
        typedArray.recycle();

        if (this.continuous) {
            this.painter = new Painter() {
                @Override
                public void draw(Canvas canvas) {
                    float x = DotProgressBar.this.offsetX + DotProgressBar.this
                            .getPaddingLeft();// 偏移量
                    // Highlights indices 0 through currentIndex, capped at nums; the second call
                    // draws the rest as normal dots. With currentIndex -1 nothing is highlighted.
                    DotProgressBar.this.drawDots(canvas, false, x, 0, Math
                            .min(DotProgressBar.this.currentIndex + 1, DotProgressBar.this.nums));
                    DotProgressBar.this.drawDots(canvas, true, x, DotProgressBar.this.currentIndex + 1, DotProgressBar.this.nums);
                }
            };
            this.dotSize = DisplayUtils.dip2px(context, 5);//单个小圆点尺寸
        } else {
            this.painter = new MixedDotPainter();
            this.dotSize = DisplayUtils.dip2px(context, 9);
        }
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    /**
     * Keeps the attribute value only when it matches one of the resolved position names, ignoring
     * case; null or any other value yields the resolved default.
     */
    private String normalizePosition(String position) {
        if (position != null && (position.equalsIgnoreCase(Strings.resolve(""))
                || position.equalsIgnoreCase(Strings.resolve(""))
                || position.equalsIgnoreCase(Strings.resolve("")))) {
            return position;
        } else {
            return Strings.resolve("");
        }
    }

    /**
     * Reads viewWidth, so it gives a meaningful result only after onLayout has stored the size.
     * The row counts 2 * dotSize per dot plus one gap between neighbours: dotSize 5, gap 2 and
     * nums 4 give 46, so an inner width of 100 yields offset 0, 27 or 54 depending on the
     * position.
     */
    private void updateOffset() {
        float width = this.viewWidth - this.getPaddingLeft() - this.getPaddingRight();
        float dotHolderWidth = 2 * this.dotSize * this.nums + this.gap * (this.nums - 1);
        if (this.drawPosition.equalsIgnoreCase(Strings.resolve(""))) {
            this.offsetX = 0;
        } else if (this.drawPosition.equalsIgnoreCase(Strings.resolve(""))) {
            this.offsetX = (width - dotHolderWidth) / 2;
        } else {
            this.offsetX = width - dotHolderWidth;
        }

    }

    /**
     * Draws indices in [startIndex, endIndex); an empty or reversed range draws nothing. Each dot
     * sits one step of 2 * dotSize + gap right of the previous one, centred vertically by its
     * intrinsic height.
     */
    private void drawDots(Canvas canvas, boolean isNormalDot, float offsetX, int startIndex, int endIndex) {
        Drawable drawable;
        if (isNormalDot) {
            drawable = this.normalDrawable;
        } else {
            drawable = this.highlightDrawable;
        }

        for (int i = startIndex; i < endIndex; ++i) {
            int x = Math.round((float) ((2 * this.dotSize + this.gap) * i) + offsetX);
            int y = this.viewHeight / 2 - drawable.getIntrinsicHeight() / 2;
            drawable.setBounds(x, y, drawable
                            .getIntrinsicWidth() + x,
                    drawable.getIntrinsicHeight() + y
            );
            drawable.draw(canvas);
        }
    }

    public int getNums() {
        return nums;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The integer division happens before rounding; a width of 300 with a step of 12 gives 25,
        // then one fewer, so 24 dots.
        if (this.widthAdaptive) {
            this.nums = Math.round(this.viewWidth / (2 * this.dotSize + this.gap)) - 1;
        }
        if (this.percentage != null) {
            // Values under 0.005 leave no dot current.
            if (this.percentage.floatValue() < 0.005d) {
                this.currentIndex = -1;
            } else {
                this.currentIndex = Math.round(this.percentage.floatValue() * (float) this.nums);
                // Above one half the rounded index moves back by one: nums 24 and 0.75 give
                // round(18) = 18, then 17, while 0.3 gives round(7.2) = 7 unchanged.
                if (0.5d < (double) this.percentage.floatValue() && (double) this.percentage
                        .floatValue() < 0.995d) {
                    --this.currentIndex;
                }
            }
        }
        this.painter.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            this.viewWidth = right - left;
            this.viewHeight = bottom - top;
            this.updateOffset();
        }
    }

    public void setCurrentIndex(int position) {
        // Clamps to the range -1 to nums - 1 and redraws only when the index actually changes.
        if (position < -1) {
            position = -1;
        } else {
            if (position >= this.nums) {
                position = this.nums - 1;
            }
        }
        if (this.currentIndex != position) {
            this.currentIndex = position;
            this.invalidate();
        }
    }

    public void setNums(int nums) {
        assert this.nums >= 0;
        this.nums = nums;
        this.updateOffset();
        this.invalidate();
    }

    public void setPercentage(float percentage) {
        this.percentage = Float.valueOf(percentage);
        this.invalidate();
    }

    private interface Painter {
        void draw(Canvas canvas);
    }

    /**
     * Highlights only the current dot; indices before and after it use the normal drawable.
     */
    private final class MixedDotPainter implements Painter {
        @Override
        public void draw(Canvas canvas) {
            float x = DotProgressBar.this.offsetX + DotProgressBar.this
                    .getPaddingLeft();
            DotProgressBar.this.drawDots(canvas, true, x, 0, DotProgressBar.this.currentIndex);// 当前之前绘制不亮的点
            DotProgressBar.this.drawDots(canvas, false, x, DotProgressBar.this.currentIndex, DotProgressBar.this.currentIndex + 1);// 当前绘制亮点
            DotProgressBar.this.drawDots(canvas, true, x, DotProgressBar.this.currentIndex + 1, DotProgressBar.this.nums);
        }
    }
}
