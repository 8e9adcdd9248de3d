/*
 * Shows carrier choices in a checkable grid. newView inflates a carrier cell, and bindView sets
 * that cell's name, title and the checked state from the checkable base adapter.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.data.CheckableArrayAdapter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.PrepaidCardRechargeMethod;
import com.xiaomi.payment.ui.component.CarrierGridViewItem;

public class CarrierGridAdapter extends CheckableArrayAdapter<PrepaidCardRechargeMethod.CarrierInfo> {

    private LayoutInflater mInflater;

    public CarrierGridAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, int position, PrepaidCardRechargeMethod.CarrierInfo carrierInfo,
            boolean isChecked) {
        // A null carrier fails at once, and the message gives the position.
        if (carrierInfo == null) {
            throw new IllegalStateException("CarrierInfo data is null at this position " + position);
        }
        // The cast works only because newView inflates a layout whose root is a
        // CarrierGridViewItem; any other view here would throw ClassCastException.
        CarrierGridViewItem carrierGridViewItem = (CarrierGridViewItem) view;
        carrierGridViewItem.setCarrierInfo(carrierInfo.mName, carrierInfo.mTitle);
        // The checked state is set on every bind, so a reused cell shows the current selection and
        // not the one for the position it held before.
        carrierGridViewItem.setChecked(isChecked);
    }

    @Override
    public View newView(Context context, int position, PrepaidCardRechargeMethod.CarrierInfo carrierInfo,
            ViewGroup parent) {
        CarrierGridViewItem carrierGridViewItem = (CarrierGridViewItem) mInflater.inflate(
                R.layout.mibi_carrier_grid_item, parent, false);
        return carrierGridViewItem;
    }
}
