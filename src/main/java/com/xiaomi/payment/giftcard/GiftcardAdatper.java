/*
 * Base list adapter for gift card rows. newView inflates the shared row layout, stores three of
 * its child views in fields and lets the subclass adjust them through configView. bindView then
 * fills each row with the title from handleTitle, the activity and denomination detail, and the
 * formatted expiry date. Subclasses supply only the title text and the per-row configuration.
 */
package com.xiaomi.payment.giftcard;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlatix.common.data.ArrayAdapter;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

import java.util.Calendar;

abstract class GiftcardAdatper extends ArrayAdapter<RxGiftcardTask.Result.GiftcardItem> {
    /**
     * These three fields are overwritten each time newView inflates a row, so they always refer to
     * the most recently created row.
     */
    protected TextView mBalanceWithUnitView;
    protected TextView mStatusView;
    protected Button mUseButton;

    GiftcardAdatper(Context context) {
        super(context);
    }

    @Override
    public void bindView(View view, int position, RxGiftcardTask.Result.GiftcardItem data) {
        // A null item is treated as an error rather than rendered as a blank row.
        if (data == null) {
            throw new IllegalStateException("GiftcardItem data is null at this position " + position);
        }
        Resources res = mContext.getResources();

        TextView balanceView = (TextView) view.findViewById(R.id.balance_with_unit);
        balanceView.setText(handleTitle(res, data));

        TextView detailsView = (TextView) view.findViewById(R.id.giftcard_item_detail);
        CharSequence detail = res.getString(R.string.mibi_giftcard_acitivity_and_denomination, data.mActivityDesc, Utils.getSimplePrice(data.mGiftcardTotalBalance));
        detailsView.setText(detail);

        // mExpiredTime is read as epoch milliseconds and formatted with the date pattern taken
        // from resources.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(data.mExpiredTime);
        TextView expiredTime = (TextView) view.findViewById(R.id.expired_time);
        expiredTime.setText(res.getString(R.string.mibi_giftcard_vaild_util, DateFormat.format(res.getString(R.string.mibi_format_date), cal).toString()));

    }

    protected abstract String handleTitle(final Resources res, RxGiftcardTask.Result.GiftcardItem data);

    protected abstract void configView();

    @Override
    public final View newView(Context context, int position, RxGiftcardTask.Result.GiftcardItem data, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.mibi_giftcard_item, parent, false);
        mBalanceWithUnitView = (TextView) view.findViewById(R.id.balance_with_unit);
        mStatusView = (TextView) view.findViewById(R.id.status);
        mUseButton = (Button) view.findViewById(R.id.use_now);
        mUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // This is called after the three fields are assigned, so the subclass sees this row's
        // views before the row is returned.
        configView();
        return view;
    }

}
