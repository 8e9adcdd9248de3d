/*
 * Grid cell wrapping a DenominationEditText and a unit label: checking the cell shows or hides the
 * unit, and the field's hint shows the allowed range.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.norlatix.common.component.CommonGridViewItem;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;

/**
 * The grid cell where the payer types an amount of their own, within the limits; its unit shows
 * while it is chosen or where it always shows.
 */
public class DenominationGridViewEditItem extends CommonGridViewItem {
    private DenominationEditText mEditText;
    private TextView mUnitView;
    private boolean mUnitAlwaysVisible;

    public DenominationGridViewEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both views are found only after inflation, and the setters below can't be used before
        // it.
        mEditText = (DenominationEditText) findViewById(R.id.item_value);
        mUnitView = (TextView) findViewById(R.id.item_unit);
    }

    @Override
    public void setChecked(boolean checked) {
        mUnitView.setVisibility(checked || mUnitAlwaysVisible ? View.VISIBLE : View.GONE);
        super.setChecked(checked);
    }

    public void setEditChangedListener(DenominationEditText.OnDenominationEditChangedListener listener) {
        mEditText.setOnDenominationEditChangedListener(listener);
    }

    public void setUnitAlwaysVisible(boolean alwaysVisible) {
        // The flag takes effect at the next setChecked; the unit's visibility is not changed here.
        mUnitAlwaysVisible = alwaysVisible;
    }

    public void setUnit(String unit) {
        mUnitView.setText(unit);
    }

    public void setMaxMinDenomination(long maxDenomination, long minDenomination) {
        // The arguments come max first, yet the hint reads min-max.
        mEditText.setHint(Utils.getSimplePrice(minDenomination) + "-" + Utils.getSimplePrice(maxDenomination));
    }

    public void setDenomination(long denomination) {
        // Amounts of 0 or less leave the field as it is rather than clearing it. Setting the text
        // fires the edit text's watcher, so its listener hears the new amount in cents.
        if (denomination > 0) {
            mEditText.setText(Utils.getSimplePrice(denomination));
        }
    }
}
