package com.norlatix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/** A cell of a grid of choices: it shows whether it is the one chosen. */
public class CommonGridViewItem extends LinearLayout implements Checkable {
    private boolean mChecked;

    public CommonGridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // The selected state follows checked, so state-based drawables show the choice.
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
