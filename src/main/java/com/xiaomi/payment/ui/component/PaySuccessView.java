/*
 * Animated success mark: a circle arc sweeps around, then a tick is drawn in two strokes. Each
 * onDraw paints the current progress and then calls pecentageIncresement, which advances one
 * fraction and calls invalidate, so the view keeps redrawing itself until all three fractions
 * reach 1. onMeasure keeps the view square. onSizeChanged derives the tick corners, segment
 * lengths and directions that onDraw reads.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.payment.platform.R;

public class PaySuccessView extends View {

    /**
     * Shared by all instances; every new instance overwrites it from the dimension resource, and
     * only onMeasure reads it.
     */
    private static int mDefaultSize;
    private float mFristTickPercentage;
    private float mSecondTickPercentage;
    private float mCirclePercentage;
    private float mFirstTickPointX;
    private float mFirstTickPointY;
    private float mSecondTickPointX;
    private float mSecondTickPointY;
    private float mThirdTickPointX;
    private float mThirdTickPointY;
    private float mFristPartLength;
    private float mSecondPartLength;
    /**
     * Absolute direction of each tick stroke; onDraw supplies the sign, down-right for the first
     * stroke and up-right for the second.
     */
    private float mFirstTickSin;
    private float mFirstTickCos;
    private float mSecondTickSin;
    private float mSecondTickCos;
    private float mCircleDiameter;

    private Paint mPaint;
    private Path mPath;
    private RectF mOval;

    public PaySuccessView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaySuccessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mDefaultSize = (int) getResources().getDimension(R.dimen.mibi_result_sucess_default_size);

        mPath = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(false);
        mPaint.setColor(getResources().getColor(R.color.mibi_text_color_counter_pay_succeed));
        mPaint.setStyle(Paint.Style.STROKE);

        mCirclePercentage = 0.0f;
        mFristTickPercentage = 0.0f;
        mSecondTickPercentage = 0.0f;
        mOval = new RectF();
    }

    /**
     * Advances the circle first, by 0.02 below 0.2 and by 0.05 after that, then the first tick by
     * 0.1, then the second by 0.2. Once all three are at least 1 it returns without invalidate,
     * which ends the redraw loop.
     */
    private void pecentageIncresement() {
        if (mCirclePercentage >= 1.0f && mFristTickPercentage >= 1.0f && mSecondTickPercentage >= 1.0f) {
            return;
        } else {
            if (mCirclePercentage < 1.0f) {
                if (mCirclePercentage < 0.2f) {
                    mCirclePercentage += 0.02f;
                } else {
                    mCirclePercentage += 0.05f;
                }
                invalidate();
            } else {
                if (mFristTickPercentage < 1.0f) {
                    mFristTickPercentage += 0.1f;
                    invalidate();
                } else {
                    mSecondTickPercentage += 0.2f;
                    invalidate();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setStrokeWidth(5.0f);
        // The arc box is inset by 2 from each edge. The sweep starts at 0 degrees and grows with
        // progress, so 0.5 gives 180 degrees.
        mOval.set(2, 2, mCircleDiameter - 2, mCircleDiameter - 2);
        canvas.drawArc(mOval, 0, mCirclePercentage * 360, false, mPaint);

        if (mFristTickPercentage > 0) {
            mPaint.setStrokeWidth(7.0f);
            mPath.reset();
            mPath.moveTo(mFirstTickPointX, mFirstTickPointY);

            // The first stroke runs from the first corner toward the second, with its length
            // scaled by progress.
            mPath.lineTo(mFirstTickPointX + mFristPartLength * mFristTickPercentage * mFirstTickCos, mFirstTickPointY
                    + mFristPartLength * mFristTickPercentage * mFirstTickSin);

            if (mSecondTickPercentage > 0) {
                // The control point sits 0.2 behind the end point, and both lie on the second
                // segment. The curve therefore stays on the line toward the third corner.
                mPath.quadTo(mSecondTickPointX + mSecondPartLength * (mSecondTickPercentage - 0.2f) * mSecondTickCos,
                        mSecondTickPointY - mSecondPartLength * (mSecondTickPercentage - 0.2f) * mSecondTickSin,
                        mSecondTickPointX + mSecondPartLength * mSecondTickPercentage * mSecondTickCos, mSecondTickPointY
                                - mSecondPartLength * mSecondTickPercentage * mSecondTickSin);
            }
            canvas.drawPath(mPath, mPaint);
        }
        // Called after drawing, so each frame shows the previous progress and schedules the next
        // frame.
        pecentageIncresement();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize;
        int heightSize;
        int w;
        int h;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasuredSize = MeasureSpec.getSize(heightMeasureSpec);
        int heithMode = MeasureSpec.getMode(heightMeasureSpec);

        // EXACTLY takes the given size; otherwise the default size is used, capped by any AT_MOST
        // limit.
        if (widthMode == MeasureSpec.EXACTLY) {
            widthSize = widthMeasuredSize;
        } else {
            widthSize = mDefaultSize;
            if (widthMode == MeasureSpec.AT_MOST) {
                widthSize = Math.min(widthMeasuredSize, widthSize);
            }
        }

        if (heithMode == MeasureSpec.EXACTLY) {
            heightSize = heightMeasuredSize;
        } else {
            heightSize = mDefaultSize;
            if (heithMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(heightMeasuredSize, heightSize);
            }
        }

        // The smaller side wins so the view stays square; 300 by 200 exact gives 200 by 200.
        w = Math.min(widthSize, heightSize);
        h = w;

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mCircleDiameter = w;

        // With w = h = 120 the corners are (30, 60), (50, 80) and (90, 40). The int divisions
        // truncate before the result becomes a float.
        mFirstTickPointX = w / 4;
        mFirstTickPointY = h / 2;

        mSecondTickPointX = w * 5 / 12;
        mSecondTickPointY = h * (2f / 3);

        mThirdTickPointX = w * 3 / 4;
        mThirdTickPointY = h / 3;

        // For 120 the first part is about 28.3 and the second about 56.6, and each sine and cosine
        // comes to about 0.707.
        mFristPartLength = (float) Math.sqrt(Math.pow((mSecondTickPointX - mFirstTickPointX), 2)
                + Math.pow((mSecondTickPointY - mFirstTickPointY), 2));
        mSecondPartLength = (float) Math.sqrt(Math.pow((mThirdTickPointX - mSecondTickPointX), 2)
                + Math.pow((mThirdTickPointY - mSecondTickPointY), 2));

        mFirstTickSin = Math.abs(mSecondTickPointY - mFirstTickPointY) / mFristPartLength;
        mFirstTickCos = Math.abs(mSecondTickPointX - mFirstTickPointX) / mFristPartLength;

        mSecondTickSin = Math.abs(mThirdTickPointY - mSecondTickPointY) / mSecondPartLength;
        mSecondTickCos = Math.abs(mThirdTickPointX - mSecondTickPointX) / mSecondPartLength;
    }
}
