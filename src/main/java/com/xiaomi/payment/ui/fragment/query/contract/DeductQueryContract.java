package com.xiaomi.payment.ui.fragment.query.contract;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** The screen that asks whether a deduct sign-up went through. */
public interface DeductQueryContract {

    interface View extends IView {
        /**
         * Shows the error text; the screen stays open.
         */
        void showError(String errorDesc);

        void showSuccess(Bundle data);
    }

    interface Presenter extends IPresenter {
    }
}
