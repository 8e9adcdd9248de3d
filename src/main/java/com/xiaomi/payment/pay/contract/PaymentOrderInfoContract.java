/*
 * Declares the view and the presenter of the order screen. Each presenter call takes the same four
 * choices in the same order: the two gift-card flags, the index of the discount card, and the
 * balance flag. The auth check, the payment and the available total therefore all work from one
 * selection. The view learns the outcome through its navigation and error callbacks.
 */
package com.xiaomi.payment.pay.contract;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** The order and what pays it (balance, gift cards), and its logic: check the payer, then pay. */
public interface PaymentOrderInfoContract {

    interface View extends IView {
        void goPasswordCheck();

        void goBindPhoneDialog(Bundle args);

        void goSMSCodeCheck(Bundle args);

        void showAccountFrozen();

        void showProcessExpired();

        void handleError(int errorCode, String errorMessage, Throwable e);

        void handlePaymentError(int errorCode, String errorMessage, Bundle result);

        void goPaySuccess(Bundle result);

        void goRechargeAndPay(Bundle args);
    }

    interface Presenter extends IPresenter {
        void startCheckAuth(boolean payWithMibiGiftcard, boolean payWithPartnerGiftcard,
                int selectedDiscountGiftcardIndex, boolean payWithBalance);

        void startPay(boolean payWithMibiGiftcard, boolean payWithPartnerGiftcard,
                int selectedDiscountGiftcardIndex, boolean payWithBalance);

        /**
         * The argument names differ from the two calls above, but the order of the arguments is
         * the same.
         */
        long getTotalBalanceAvailable(boolean useGiftCard, boolean usePartnerGiftcard,
                int selectedDiscountGiftcardIndex, boolean useBalance);
    }
}
