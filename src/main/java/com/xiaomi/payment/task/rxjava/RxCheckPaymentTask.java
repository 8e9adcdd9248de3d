/*
 * Fetches an order's payment state for the signed-in payer and fills Result with the price, the
 * funds available and any discount cards. parseResultInSuccess reads the required fields, then the
 * optional ones, then the settled-order block. parseResultInError reads only the settled-order
 * block, so a failed check can still say the order was already settled.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Checks an order for the signed-in payer: its price, what the payer has to pay it with
 * (balance, gift cards, discount cards), and whether the order is settled already.
 */
public class RxCheckPaymentTask extends RxBasePaymentTask<RxCheckPaymentTask.Result> {

    /**
     * Result is Serializable, so it can be passed between screens. Every nested type must stay
     * Serializable as well.
     */
    public static class Result implements Serializable {
        /** A gift card that takes off its value from orders of at least a price. */
        public static class DiscountGiftCard implements Serializable {
            public long mGiftCardId;
            public long mGiftCardValue;
            /**
             * The value is the minimum order price, in cents, at which the card can be applied.
             */
            public long mOrderFeeRequiredValue;
        }

        // in cents
        public long mOrderPrice;
        public long mBalance;
        public long mGiftcardValue;
        public long mPartnerGiftcardValue;
        public String mPartnerGiftcardName;
        public ArrayList<DiscountGiftCard> mDiscountGiftCards = new ArrayList<DiscountGiftCard>();
        public String mServerMarketType;
        /** The result of an order that is settled already, with its code and description. */
        public String mResult;
        public int mResultErrorCode;
        public String mResultErrorDesc;

        /** All that the payer has: balance and both kinds of gift cards. */
        public long getTotalBalance() {
            // For a balance of 500, gift cards worth 200 and partner cards worth 300, the total is
            // 1000 cents. Discount cards are not counted.
            return mBalance + mGiftcardValue + mPartnerGiftcardValue;
        }
    }

    public RxCheckPaymentTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        // Five keys are forwarded from the caller's parameters, and any other entries are left
        // out.
        return createConnection(MibiConstants.getUrl("p/checkPayment"), parameter,
                "processId", "order", "url", "payment_is_qr", "payment_pay_channel");
    }

    /**
     * The "result" key decides everything here. When it is absent, all three fields keep their
     * defaults, and a missing code inside the block reads as 0.
     */
    private static void readSettled(JSONObject json, Result result) {
        if (json.has("result")) {
            result.mResult = json.optString("result");
            result.mResultErrorCode = json.optInt("resultErrcode");
            result.mResultErrorDesc = json.optString("resultErrDesc");
        }
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            // The order fee and the balance are required, and either one missing fails the whole
            // parse. The remaining top-level fields are optional.
            result.mOrderPrice = json.getLong("orderFee");
            result.mBalance = json.getLong("balance");
            result.mGiftcardValue = json.optLong("giftcardValue");
            result.mPartnerGiftcardValue = json.optLong("partnerGiftcardValue");
            result.mPartnerGiftcardName = json.optString("partnerGiftcardName");
            result.mServerMarketType = json.optString("marketType");
            JSONArray cards = json.optJSONArray("discountGiftcards");
            // A missing array yields an empty card list. A card that lacks any of its three
            // numbers throws, and the whole answer is rejected, not just that card.
            for (int i = 0; cards != null && i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                Result.DiscountGiftCard giftCard = new Result.DiscountGiftCard();
                giftCard.mGiftCardId = card.getLong("giftcardId");
                giftCard.mGiftCardValue = card.getLong("giftcardValue");
                giftCard.mOrderFeeRequiredValue = card.getLong("orderFeeRequired");
                result.mDiscountGiftCards.add(giftCard);
            }
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        // This call runs only after the main fields parse without error, because a ResultException
        // leaves the method first.
        readSettled(json, result);
    }

    @Override
    protected void parseResultInError(JSONObject json, Result result) {
        // An error answer fills only the settled-order fields. The price, balance and card fields
        // keep their defaults.
        readSettled(json, result);
    }
}
