/*
 * Maps a tab's numeric type to an adapter subclass. Each subclass fills the two hooks the base
 * adapter calls: handleTitle for the amount line, and configView for which of the status text and
 * the use button is visible. Available cards show what is left on them. Unavailable and used cards
 * show their total and a fixed state string.
 */
package com.xiaomi.payment.giftcard;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

/**
 * The list adapter of a gift card tab: an available card shows what is left and its use button,
 * an unavailable or used one its state instead.
 */
class GiftcardAdapterFactory {

    /**
     * Type 1 is the available tab, 2 the unavailable tab and 3 the used tab. Any other value
     * throws IllegalStateException, so an unknown tab type fails when the adapter is created
     * rather than later in the list.
     */
    static GiftcardAdatper create(Context context, int type) {
        switch (type) {
            case 1:
                return new AvailableAdapter(context);
            case 2:
                return new StateAdapter(context, R.string.mibi_giftcard_unavailable);
            case 3:
                return new StateAdapter(context, R.string.mibi_giftcard_used);
            default:
                throw new IllegalStateException("gift card type error , type = " + type);
        }
    }

    private static class AvailableAdapter extends GiftcardAdatper {
        AvailableAdapter(Context context) {
            super(context);
        }

        @Override
        protected String handleTitle(Resources res, RxGiftcardTask.Result.GiftcardItem data) {
            // Formats mGiftcardBalance, the amount left on the card, with Utils.getSimplePrice and
            // places it in the balance-with-unit string.
            return res.getString(R.string.mibi_giftcard_balance_with_unit, Utils.getSimplePrice(data.mGiftcardBalance));
        }

        @Override
        protected void configView() {
            mStatusView.setVisibility(View.GONE);
            mUseButton.setVisibility(View.VISIBLE);
        }
    }

    private static class StateAdapter extends GiftcardAdatper {
        /**
         * String resource shown in the status view, chosen by create: unavailable for type 2, used
         * for type 3.
         */
        private final int mStateRes;

        StateAdapter(Context context, int stateRes) {
            super(context);
            mStateRes = stateRes;
        }

        @Override
        protected String handleTitle(Resources res, RxGiftcardTask.Result.GiftcardItem data) {
            // Unlike the available tab, this shows mGiftcardTotalBalance, the card's full value,
            // not what remains on it.
            return res.getString(R.string.mibi_giftcard_balance_with_unit, Utils.getSimplePrice(data.mGiftcardTotalBalance));
        }

        @Override
        protected void configView() {
            mStatusView.setText(mStateRes);
            mStatusView.setVisibility(View.VISIBLE);
            mUseButton.setVisibility(View.GONE);
            // The amount view is also disabled, which marks the card as not usable alongside the
            // state text.
            mBalanceWithUnitView.setEnabled(false);
        }
    }
}
