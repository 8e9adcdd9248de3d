/*
 * Lists recharge types as PayListItem rows. newView inflates a row, hides the divider on the first
 * row and calls bind once. bindView then passes each position's RechargeType to rebind.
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

public class PayListAdapter extends ArrayAdapter<RechargeType> {

    public PayListAdapter(Context context) {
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
        PayListItem payListItem = (PayListItem) LayoutInflater.from(mContext).inflate(R.layout.mibi_pay_list_item,
                parent, false);
        // Only the view created for position 0 has its divider hidden, so the top of the list
        // shows no line.
        if (position == 0) {
            payListItem.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        payListItem.bind();
        return payListItem;
    }

}
