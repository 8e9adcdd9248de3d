package com.xiaomi.payment.deduct.contract;

import android.app.Fragment;
import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** The screen that runs one deduct sign-up, and its logic. */
public interface DoDeductContract {

    /** Work that needs the screen itself (to start another app from it). */
    interface Function<T> {
        void call(T t);
    }

    interface View extends IView {
        /**
         * Ends the sign-up. On result 200 the list reads "deductChannel" from extras to start the
         * query.
         */
        void returnResult(int result, String errorDes, Bundle extras);

        void start(Function<Fragment> func);
    }

    interface Presenter extends IPresenter {
        /**
         * Decides on return whether the sign-up's outcome must be asked of the server.
         */
        void checkNeedQuery();
    }
}
