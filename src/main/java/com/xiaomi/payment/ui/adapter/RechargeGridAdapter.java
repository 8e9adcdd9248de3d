/*
 * Shows recharge types as RechargeGridItem cells. newView inflates a cell and calls bind once, and
 * bindView passes each position's RechargeType to rebind.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.data.ArrayAdapter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.ui.item.RechargeGridItem;

public class RechargeGridAdapter extends ArrayAdapter<RechargeType> {

    public RechargeGridAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(View view, int position, RechargeType rechargeType) {
        // A null recharge type fails at once, and the message gives the position.
        if (rechargeType == null) {
            throw new IllegalStateException("RechargeType data is null at this position " + position);
        }

        ((RechargeGridItem) view).rebind(rechargeType);
    }

    @Override
    public View newView(Context context, int position, RechargeType rechargeType, ViewGroup parent) {
        // Inflates from the adapter's stored context; bind runs once per created cell, before any
        // rebind.
        RechargeGridItem rechargeListItem = (RechargeGridItem) LayoutInflater.from(mContext).inflate(
                R.layout.mibi_recharge_grid_item, parent, false);
        rechargeListItem.bind();
        return rechargeListItem;
    }
}
