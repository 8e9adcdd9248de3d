package com.xiaomi.payment.ui.contract;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** A recharge by a code the user types in, and its logic. */
public interface VoucherContract {

    interface View extends IView {
        void handleError(int errorCode, String errorMessage, Throwable error);

        void handleProgress(int progress, boolean show);

        /**
         * Hears the amount credited, in denominationMibi, once the recharge went through.
         */
        void handleSuccess(long denominationMibi);
    }

    interface Presenter extends IPresenter {
    }
}
