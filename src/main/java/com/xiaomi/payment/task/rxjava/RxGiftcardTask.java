/*
 * Loads one page of the user's gift cards. The caller sets the card type through setParams.
 * getConnection forwards the whole parameter set, and parseResultInSuccess turns each JSON card
 * into a GiftcardItem.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxPageableTask;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

/** Asks for one page of the user's gift cards of a type: 1 available, 2 unavailable, 3 used. */
public class RxGiftcardTask extends RxPageableTask<RxGiftcardTask.Result> {

    public static class Result {
        public ArrayList<GiftcardItem> mGiftcards;

        public static class GiftcardItem {
            public String mGiftcardId;
            // what is left, in cents
            public long mGiftcardBalance;
            // the card's value, in cents
            public long mGiftcardTotalBalance;
            public String mActivityDesc;
            // epoch milliseconds
            public long mExpiredTime;
        }
    }

    public RxGiftcardTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    public void setParams(int type) {
        // This replaces any parameters set before with a set holding only "type".
        setParams(new SortedParameter().add("type", type));
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession,
                MibiConstants.getUrl("giftcard/query"));
        // Every entry is forwarded under its own name, so any paging keys reach the server only if
        // they are in this set.
        for (Map.Entry<String, Object> entry : parameter.entrySet()) {
            connection.getParameter().add(entry.getKey(), entry.getValue());
        }
        return connection;
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // The "giftcards" array is required. If it is missing, the parse fails and mGiftcards
            // stays null, instead of becoming an empty list.
            JSONArray cards = json.getJSONArray("giftcards");
            result.mGiftcards = new ArrayList<Result.GiftcardItem>();
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                Result.GiftcardItem item = new Result.GiftcardItem();
                item.mGiftcardId = card.getString("id");
                item.mGiftcardBalance = card.getLong("balance");
                item.mGiftcardTotalBalance = card.getLong("totalBalance");
                item.mActivityDesc = card.optString("activityDesc");
                // Every card field except the description is required, and one bad card rejects
                // the whole page.
                item.mExpiredTime = card.getLong("expiredTime");
                result.mGiftcards.add(item);
            }
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
