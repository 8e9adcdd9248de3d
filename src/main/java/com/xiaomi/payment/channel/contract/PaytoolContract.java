package com.xiaomi.payment.channel.contract;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** A recharge through an outside pay tool (an app or its web page), and its logic. */
public interface PaytoolContract {

    /** Work that needs the screen itself (to start the tool from it). */
    interface Function<T> {
        /**
         * Called with the current screen, which the tool starts from.
         */
        void call(T t);
    }

    interface View extends IView {
        void startChannelWebForResult(Bundle args, int requestCode);

        /**
         * chargedMibi is the amount charged, in mibi.
         */
        void showPaytoolSuccess(long chargedMibi);

        void handleError(int errorCode, String errorMessage, Throwable error);

        void handleCancel();

        void showProcessExpired();

        /**
         * For an amount outside the method's limits.
         */
        void showWarn();

        void start(Function<android.app.Fragment> function);
    }

    interface Presenter extends IPresenter {
        void dispatchPaytool(long amountInMibi);

        String[] requestPaytoolPermission();

        void restorePaytoolResult();

        long mibiToMoney(long valueMibi);
    }
}
