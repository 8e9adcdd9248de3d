/*
 * Declares the view and presenter calls for paying through a preset channel. The presenter checks
 * the payer and pays, and drives the view to the pay-type list, password, SMS or phone-binding
 * steps, success, recharge-and-pay, or errors.
 */
package com.xiaomi.payment.pay.autoPay;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;
import com.xiaomi.payment.recharge.RechargeType;

/** Paying an order by the channel its caller named, without the order screen, and its logic. */
public interface AutoPayContract {

    interface View extends IView {
        void goPayTypeList(Bundle args);

        void goPasswordCheck();

        void goBindPhoneDialog(Bundle args);

        void goSMSCodeCheck(Bundle args);

        void showProcessExpired();

        void showAccountFrozen();

        void handleError(int errorCode, String errorMessage, Throwable e);

        void handlePaymentError(int errorCode, String errorMessage, Bundle result);

        void goPaySuccess(Bundle result);

        void goRechargeAndPay(Bundle args);
    }

    interface Presenter extends IPresenter {
        /**
         * start, startCheckAuth and startPay take no fund choices, unlike the order screen
         * presenter's calls; the channel comes from setPayTypeChosen as a RechargeType.
         */
        void start();

        void startCheckAuth();

        void startPay();

        void setPayTypeChosen(RechargeType payType);
    }
}
