package com.xiaomi.payment.ui.contract;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** The order of a recharge paid by text message, and its logic. */
public interface MessageOrderContract {

    interface View extends IView {
        void handleError(int errorCode, String errorMessage, Throwable error);

        void handleProgress(int progress, boolean cancelable);

        void handleSuccess();

        /**
         * Opens the text-message step with args; its result comes back to the screen that asked.
         */
        void startMSGFragmentForResult(Bundle args);
    }

    interface Presenter extends IPresenter {
    }
}
