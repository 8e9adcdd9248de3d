/*
 * Declares the two sides of a password check: the presenter gets the activity, the user name and
 * the password, and it reports back through the view's callbacks. The view has one callback for
 * success and others for errors, progress, a risk result, a cancel by the payer, and the account
 * states the check can meet.
 */
package com.xiaomi.payment.pay.contract;

import android.app.Activity;
import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** The payer signs in again with the account's password, and its logic. */
public interface PaymentCheckPasswordContract {

    interface View extends IView {
        void handleCheckAuthSuccess();

        void handleError(int errorCode, String errorMsg, Throwable e);

        void handleProgress(int hintResId, boolean cancelable);

        void handleRiskResultReturn(Bundle resultBundle);

        void handleUserCanceled();

        void showAccountFrozen();

        void showLoginAccountError(int errorCode, String errMessage);

        void showPasswordError();

        void showProcessExpired();
    }

    interface Presenter extends IPresenter {
        void startLogin(Activity activity, String userName, String password);
    }
}
