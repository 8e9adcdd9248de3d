/*
 * Shows one bill record in detail, either a recharge or a consumption. handleArguments reads the
 * serialized record from the "bill_item" argument and maps its type string to a detail type.
 * doInflateView looks up every label and value view. doActivityCreated needs both of those
 * results: it fills the row titles first, then the values, using the recharge or trade pair of
 * methods. A record whose type matches neither leaves every view as the layout defines it.
 */
package com.xiaomi.payment.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.component.FormattableEditText;
import com.norlatix.common.data.FormatterUtils;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.BillRecordTask;

import java.util.Calendar;

public class RecordDetailFragment extends BaseFragment {

    /**
     * Chooses which set of titles and which record fields fill the shared layout.
     */
    private enum RECORD_DETAIL_TYPE {

        // recharge record details
        recharge,

        // consume record details
        trade;

        /**
         * Maps the record's type string to a detail type. The recharge type is keyed by "charge",
         * not by its own constant name. Any other string, null included, gives null, which
         * doActivityCreated treats as "show nothing".
         */
        public static RECORD_DETAIL_TYPE fromString(String str) {
            RECORD_DETAIL_TYPE ret = null;
            if (TextUtils.equals(str, "charge")) {
                ret = RECORD_DETAIL_TYPE.recharge;
            } else if (TextUtils.equals(str, "trade")) {
                ret = RECORD_DETAIL_TYPE.trade;
            }
            return ret;
        }
    }

    private TextView mTitle;

    private FormattableEditText mOrderNoEdit;

    private TextView mFirstAccountTitle;

    private TextView mFirstAccountValue;

    private TextView mSecondAccountValue;

    private TextView mNameTitle;

    private TextView mNameValue;

    private TextView mMibiTitle;

    /**
     * Shows the amount row: a formatted price for recharges, and the record's own consume-detail
     * text for trades.
     */
    private TextView mMibiFeeWithGiftcard;

    private TextView mTimeTitle;

    private TextView mTimeValue;

    private BillRecordTask.Result.BillRecordItem mItemDetailData;

    private RECORD_DETAIL_TYPE mType;

    /**
     * Fills the values for a recharge record; the titles for these rows come from
     * setRechargeDetailRes.
     */
    private void setRechargeDetail() {
        mOrderNoEdit.setText(mItemDetailData.mBillId);

        mFirstAccountValue.setText(mItemDetailData.mBenefitID);
        mSecondAccountValue.setText(mItemDetailData.mPayUserID);
        mNameValue.setText(mItemDetailData.mChargeType);

        // The fee goes through Utils.getFullPrice and is then placed into the mibi_fee resource
        // string, so the displayed text comes from that template.
        String wholePart = Utils.getFullPrice(mItemDetailData.mBillFee);

        mMibiFeeWithGiftcard.setText(getString(R.string.mibi_fee, wholePart)
                .toString());

        // mBillTime is read as epoch milliseconds in the default time zone, then formatted with
        // the pattern held in the mibi_format_time resource.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mItemDetailData.mBillTime);
        mTimeValue.setText(DateFormat.format(
                getString(R.string.mibi_format_time), calendar).toString());
    }

    private void setRechargeDetailRes() {
        mTitle.setText(R.string.mibi_detail_recharge_order);
        mOrderNoEdit.setTextColor(getResources().getColor(
                R.color.mibi_text_color_record_detail_recharge_order));
        mFirstAccountTitle.setText(R.string.mibi_detail_recharge_account);
        mNameTitle.setText(R.string.mibi_detail_recharge_method);
        mMibiTitle.setText(R.string.mibi_detail_recharge_amount);
        mTimeTitle.setText(R.string.mibi_detail_recharge_time);
    }

    /**
     * Same rows as setRechargeDetail, but the name row takes the record description and the amount
     * row shows mConsumeDetail unchanged, without price formatting.
     */
    private void setTradeDetail() {
        mOrderNoEdit.setText(mItemDetailData.mBillId);

        mFirstAccountValue.setText(mItemDetailData.mBenefitID);
        mSecondAccountValue.setText(mItemDetailData.mPayUserID);
        mNameValue.setText(mItemDetailData.mBillRecordDesc);

        mMibiFeeWithGiftcard.setText(mItemDetailData.mConsumeDetail);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mItemDetailData.mBillTime);
        mTimeValue.setText(DateFormat.format(
                getString(R.string.mibi_format_time), calendar).toString());
    }

    private void setTradeDetailRes() {
        mTitle.setText(R.string.mibi_detail_consume_order);
        mOrderNoEdit.setTextColor(getResources().getColor(
                R.color.mibi_text_color_record_detail_consume_order));
        mFirstAccountTitle.setText(R.string.mibi_detail_consume_account);
        mNameTitle.setText(R.string.mibi_detail_consume_name);
        mMibiTitle.setText(R.string.mibi_detail_consume_amount);
        mTimeTitle.setText(R.string.mibi_detail_consume_time);
    }

    @Override
    public void doActivityCreated(Bundle args) {
        super.doActivityCreated(args);
        // mType stays null for an unknown record type, and then neither branch runs.
        if (mType != null) {
            if (mType == RECORD_DETAIL_TYPE.recharge) {
                setTitle(R.string.mibi_detail_recharge_title);
                // Titles and order-number colour are set before the values, and the two calls
                // touch different views, so swapping them changes nothing visible.
                setRechargeDetailRes();
                setRechargeDetail();
            } else if (mType == RECORD_DETAIL_TYPE.trade) {
                setTitle(R.string.mibi_detail_consume_title);
                setTradeDetailRes();
                setTradeDetail();
            }
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // host attaches the returned view.
        View rootView = inflater.inflate(R.layout.mibi_bill_detail, container,
                false);

        mTitle = (TextView) rootView.findViewById(R.id.title);
        mTitle.getPaint().setFakeBoldText(true);

        mOrderNoEdit = (FormattableEditText) rootView
                .findViewById(R.id.orderNo);
        mOrderNoEdit.getPaint().setFakeBoldText(true);
        mOrderNoEdit.setFormatType(FormatterUtils.FormatterType.TYPE_NORMAL);

        mFirstAccountTitle = (TextView) rootView
                .findViewById(R.id.account_1_title);
        mFirstAccountValue = (TextView) rootView
                .findViewById(R.id.account_1_value);

        mSecondAccountValue = (TextView) rootView
                .findViewById(R.id.account_2_value);

        mNameTitle = (TextView) rootView.findViewById(R.id.name_title);
        mNameValue = (TextView) rootView.findViewById(R.id.name_value);

        mMibiTitle = (TextView) rootView.findViewById(R.id.mibi_title);
        mMibiFeeWithGiftcard = (TextView) rootView.findViewById(R.id.mibi_value);

        mTimeTitle = (TextView) rootView.findViewById(R.id.time_title);
        mTimeValue = (TextView) rootView.findViewById(R.id.time_value);

        return rootView;
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        // The arguments must carry a serialized record under "bill_item"; without it the type
        // lookup on the next line has no object to read.
        mItemDetailData = (BillRecordTask.Result.BillRecordItem) args.getSerializable("bill_item");
        mType = RECORD_DETAIL_TYPE.fromString(mItemDetailData.mBillRecordType);
    }
}
