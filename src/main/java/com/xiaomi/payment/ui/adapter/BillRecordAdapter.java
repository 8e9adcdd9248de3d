/*
 * Shows bill records as list rows. newView inflates one row layout, and bindView fills in the
 * row's title, its formatted time and its amount, whose sign and color depend on the record type.
 * The bindView methods reuse one Calendar field instead of creating one for each row.
 */
package com.xiaomi.payment.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.data.ArrayAdapter;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.BillRecordTask;

import java.util.ArrayList;
import java.util.Calendar;

public class BillRecordAdapter extends ArrayAdapter<BillRecordTask.Result.BillRecordItem> {

    /**
     * Shared by every bindView call; its time is overwritten on each bind, so no value carries
     * over from one row to the next.
     */
    private Calendar mCalendar;

    private LayoutInflater mInflater;

    public BillRecordAdapter(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mCalendar = Calendar.getInstance();
    }

    @Override
    public void bindView(View view, int position, BillRecordTask.Result.BillRecordItem item) {
        // A null item fails at once, and the message names the position, instead of leaving the
        // row half filled.
        if (item == null) {
            throw new IllegalStateException("BillRecordItem data is null at this position " + position);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView fee = (TextView) view.findViewById(R.id.bill_fee);
        TextView time = (TextView) view.findViewById(R.id.record_time);

        title.setText(item.mBillRecordDesc);

        // The bill time is read as epoch milliseconds and formatted with the date pattern held in
        // a string resource.
        mCalendar.setTimeInMillis(item.mBillTime);
        time.setText(DateFormat.format(mContext.getString(R.string.mibi_format_bill_date), mCalendar)
                .toString());

        // For "charge" a positive fee counts as money in and gets "+"; anything else, zero
        // included, gets "-" and the flow-out color. For "trade" this is reversed. Any other type
        // keeps an empty prefix and the fee view's current text color.
        String prefix = "";
        if (TextUtils.equals(item.mBillRecordType, "charge")) {
            if (item.mBillFee > 0) {
                fee.setTextColor(mContext.getResources().getColor(R.color.mibi_text_color_record_flow_in));
                prefix = "+";
            } else {
                fee.setTextColor(mContext.getResources().getColor(R.color.mibi_text_color_record_flow_out));
                prefix = "-";
            }
        } else if (TextUtils.equals(item.mBillRecordType, "trade")) {
            if (item.mBillFee > 0) {
                fee.setTextColor(mContext.getResources().getColor(R.color.mibi_text_color_record_flow_out));
                prefix = "-";
            } else {
                fee.setTextColor(mContext.getResources().getColor(R.color.mibi_text_color_record_flow_in));
                prefix = "+";
            }
        }

        // The absolute value is formatted, so the sign comes only from the prefix: a trade with
        // fee -300 becomes "+" followed by the formatted 300.
        String price = prefix + Utils.getSimplePrice(Math.abs(item.mBillFee));
        fee.setText(mContext.getString(R.string.mibi_unit_value, price));
    }

    @Override
    public ArrayList<BillRecordTask.Result.BillRecordItem> getData() {
        // Returns the adapter's own backing list, not a copy, so changes by the caller alter what
        // the adapter shows.
        return mData;
    }

    @Override
    public View newView(Context context, int position, BillRecordTask.Result.BillRecordItem item, ViewGroup parent) {
        // attachToRoot is false: the parent only provides layout params, and the list view
        // attaches the row itself.
        return mInflater.inflate(R.layout.mibi_bill_list_item, parent, false);
    }
}
