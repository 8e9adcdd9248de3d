/*
 * Lists recharge types as PayListItem rows. newView inflates a row and calls bind once per view,
 * and bindView passes each position's RechargeType to rebind.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.data.ArrayAdapter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.ui.item.PayListItem;

public class DeductListAdapter extends ArrayAdapter<RechargeType> {

    public DeductListAdapter(Context context) {
        super(context);
    }

    @Override
    public void bindView(View view, int position, RechargeType rechargeType) {
        // A null recharge type fails at once, and the message gives the position.
        if (rechargeType == null) {
            throw new IllegalStateException("RechargeType data is null at this position " + position);
        }

        ((PayListItem) view).rebind(rechargeType);
    }

    @Override
    public View newView(Context context, int position, RechargeType rechargeType, ViewGroup parent) {
        // Inflates with an inflater taken from the adapter's stored context, not the context
        // argument, and calls bind once before the row is first used.
        PayListItem payListItem = (PayListItem) LayoutInflater.from(mContext).inflate(R.layout.mibi_pay_list_item,
                parent, false);
        payListItem.bind();
        return payListItem;
    }

}
