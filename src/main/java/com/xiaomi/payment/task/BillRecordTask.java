/*
 * Keeps the page start as state across runs, and getConnection reads it each time, so any paging
 * call must come before the task runs again. Each run sends the start and a count of 20 to
 * bill/records, then reads the total and the records. A missing required field fails the whole
 * page with a ResultException.
 */
package com.xiaomi.payment.task;

import android.content.Context;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Asks for one page of the user's bill records, from the record at the page start on; the
 * caller moves the start on after a page arrives and back by one after a record is deleted.
 */
public class BillRecordTask extends BasePaymentTask<Void, BillRecordTask.Result> {
    /**
     * This is both the count that is requested and the step that nextPage moves by.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * This is the offset of the first record asked for: it starts at 0 and becomes 20, 40 and so
     * on after each nextPage.
     */
    private int mPageStart;

    public static class Result extends BasePaymentTask.Result {
        public long mTotalNum;
        public ArrayList<BillRecordItem> mBillItemsList;

        public static class BillRecordItem implements Serializable {
            public String mBillId;
            public String mBillRecordDesc;
            // "charge" or "trade"
            public String mBillRecordType;
            // in cents
            public long mBillFee;
            // epoch milliseconds
            public long mBillTime;
            public String mBenefitID;
            public String mPayUserID;
            public String mChargeType;
            public String mConsumeDetail;
        }
    }

    public BillRecordTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    public boolean isFirstPage() {
        return mPageStart == 0;
    }

    public void setFirstPage() {
        mPageStart = 0;
    }

    public void nextPage() {
        mPageStart += PAGE_SIZE;
    }

    /**
     * For example, after two pages the start is 40; deleting one record shifts the later records
     * back by one, so the start becomes 39 and the next page skips no record. The start never goes
     * below 0.
     */
    public void backStepPageStart() {
        if (mPageStart > 0) {
            mPageStart--;
        }
    }

    public int getCurPageStart() {
        return mPageStart;
    }

    @Override
    protected Connection getConnection(SortedParameter parameterSet) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession,
                MibiConstants.getUrl("bill/records"));
        connection.getParameter().add("start", mPageStart).add("count", PAGE_SIZE);
        return connection;
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        // billId, type, fee and time are required, and getString or getLong throw when one is
        // missing. Any JSONException is rethrown as a ResultException, and the partly filled list
        // is dropped.
        try {
            result.mTotalNum = json.getLong("totalNum");
            // billRecords must be present as an array; an empty array gives an empty list, not
            // null.
            JSONArray records = json.getJSONArray("billRecords");
            result.mBillItemsList = new ArrayList<Result.BillRecordItem>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                Result.BillRecordItem item = new Result.BillRecordItem();
                item.mBillId = record.getString("billId");
                // Each optional field becomes an empty string when it is missing from the record.
                item.mBillRecordDesc = record.optString("desc");
                item.mBillRecordType = record.getString("type");
                item.mBillFee = record.getLong("fee");
                item.mBillTime = record.getLong("time");
                item.mBenefitID = record.optString("benefitId");
                item.mPayUserID = record.optString("payUserId");
                item.mChargeType = record.optString("chargeType");
                item.mConsumeDetail = record.optString("consumeDetail");
                result.mBillItemsList.add(item);
            }
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
