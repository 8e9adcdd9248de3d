package com.xiaomi.payment.pay.contract;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** The first step of paying an order: the server checks it, and its answer picks the next step. */
public interface CheckPayOrderContract {

    interface View extends IView {
        void handleError(int errorCode, String errorMessage, Throwable e);

        void showPrivacyWarning(int desCode, String installParam);

        void handleCheckSuccess(String processId, Bundle result);

        /**
         * Unlike handleError, the check's own error comes with a result bundle rather than a
         * Throwable.
         */
        void handleCheckError(int errorCode, String errorMessage, Bundle result);
    }

    interface Presenter extends IPresenter {
        void startCheck();
    }
}
