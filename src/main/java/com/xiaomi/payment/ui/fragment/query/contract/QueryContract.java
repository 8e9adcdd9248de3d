/*
 * Defines the parts of a polling query screen. The presenter receives the wait intervals once. The
 * view is told when each count-down begins, ticks and ends, and shows the progress status between
 * queries. It then either opens a result screen, shows a timeout or a process error, or returns a
 * result code.
 */
package com.xiaomi.payment.ui.fragment.query.contract;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;

/** A screen that asks the server again and again how an order or a recharge went. */
public interface QueryContract {

    interface View extends IView {
        void handleError(int errorCode, String errorDesc, Throwable t);

        void handleProgress(int progress, boolean start);

        void returnResult(int resultCode, Bundle resultData);

        void showCountBegin(long countDown);

        void showCountEnd();

        void showCountDown(long countDown);

        void showProgressStatus(long countDown, String msg, int status);

        void showTimeout();

        void showSuccess(Bundle data);

        void showFailed(Bundle data);

        void startResultFragment(Bundle data);

        void showProcessError();
    }

    interface Presenter extends IPresenter {
        /**
         * Each entry in intervals is the length of one count-down before a query, so the array
         * length limits how many queries are made.
         */
        void startQueryProgress(int[] intervals);
    }
}
