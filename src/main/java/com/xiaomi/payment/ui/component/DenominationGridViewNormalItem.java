/*
 * Grid cell that shows a formatted denomination and a unit label whose visibility follows the
 * checked state. Both text views are looked up in onFinishInflate, so the setters must run after
 * inflation.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norlatix.common.component.CommonGridViewItem;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;

public class DenominationGridViewNormalItem extends CommonGridViewItem {

    private TextView mTextValue;
    private TextView mUnitView;
    
    // whether UnitView is displayed always, not just displayed when the item is checked
    private boolean mUnitAlwaysVisible = false;
    
    public DenominationGridViewNormalItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the unit only when asked and either the flag is set or the font scale is at most 1.15.
     * For example, fontScale 1.3 with the flag false gives GONE.
     */
    private void showUnitView(boolean show) {
        if (show && (mUnitAlwaysVisible || !(getResources().getConfiguration().fontScale > 1.15))) {
            mUnitView.setVisibility(View.VISIBLE);
        } else {
            mUnitView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mUnitView = (TextView)findViewById(R.id.item_unit);
        mTextValue = (TextView)findViewById(R.id.item_value);
    }

    @Override
    public void setChecked(boolean checked) {
        showUnitView(checked || mUnitAlwaysVisible);
        super.setChecked(checked);
    }

    public void setDenomination(long denomination) {
        mTextValue.setText(Utils.getSimplePrice(denomination));
    }

    public void setUnit(String unit) {
        mUnitView.setText(unit);
        // Shows the unit even on an unchecked cell, until the next setChecked(false).
        showUnitView(true);
    }

    /**
     * Only later showUnitView calls read this, so the current visibility is not refreshed here.
     */
    public void setUnitAlwaysVisible(boolean mUnitAlwaysVisible) {
        this.mUnitAlwaysVisible = mUnitAlwaysVisible;
    }
}
