/*
 * A layout holding one centred single-line TextView whose text size is recomputed on each measure.
 * The size starts at 40sp and steps down by 2sp until the text fits the width or 16sp is reached.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlatix.common.data.Utils;

/**
 * The wallet's balance in yuan, in a text that gets smaller until the amount fits the width.
 */
public class AdaptiveBalanceRelativeLayout extends RelativeLayout {
    private static final float MAX_TEXT_SP = 40;
    private static final float MIN_TEXT_SP = 16;

    private final TextView mValue;

    public AdaptiveBalanceRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mValue = new TextView(context);
        mValue.setSingleLine();
        mValue.setGravity(Gravity.CENTER);
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SP);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(mValue, params);
    }

    /** The balance in cents. */
    public void setBalance(long balance) {
        mValue.setText(Utils.getFullPrice(balance));
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SP);
        // requestLayout makes onMeasure run again, so a new amount gets its text size fitted
        // afresh.
        requestLayout();
    }

    public CharSequence getBalanceText() {
        return mValue.getText();
    }

    public void setColor(int color) {
        mValue.setTextColor(color);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Fitting is skipped when the width is unbounded or no room is left after padding; the
        // size last set is then kept.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0) {
            float sp = MAX_TEXT_SP;
            mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            // Example: 300 px are free and the text is 360 px wide at 40sp. Since width scales
            // roughly with size, the loop tries 38, 36 and 34sp (about 306 px) and stops at 32sp
            // (about 288 px). At 16sp the loop ends even if the text still overflows.
            while (sp > MIN_TEXT_SP
                    && mValue.getPaint().measureText(mValue.getText().toString()) > available) {
                sp -= 2;
                mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
