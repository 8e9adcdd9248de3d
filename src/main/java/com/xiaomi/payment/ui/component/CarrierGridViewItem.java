/*
 * Grid cell that keeps a carrier's name for code and shows a separate title to the user.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norlatix.common.component.CommonGridViewItem;
import com.xiaomi.payment.platform.R;

/** A grid cell for one carrier of prepaid cards: its title. */
public class CarrierGridViewItem extends CommonGridViewItem {
    private String mName;

    public CarrierGridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCarrierInfo(String name, String title) {
        // The name is what getCarrierName returns; only the title reaches the label, which is
        // looked up on each call.
        mName = name;
        ((TextView) findViewById(R.id.label)).setText(title);
    }

    public String getCarrierName() {
        return mName;
    }
}
