/*
 * Declares the home screen's view calls and the request codes its child screens return with. The
 * presenter drives the view only through these calls. MiliCenterPresenter.handleResult matches
 * returning results against these codes.
 */
package com.xiaomi.payment.homepage;

import android.content.Intent;
import android.os.Bundle;

import com.norlatix.common.base.IView;
import com.norlatix.common.base.StepFragment;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.task.rxjava.RxHomePageGridTask;

/** The wallet home and its presenter. */
public interface MiliCenterContract {
    /**
     * Screens started from the home return with these codes. In MiliCenterPresenter.handleResult,
     * an OK prompt result goes on to recharge and an OK recharge result reloads the header. The
     * gift card and discounts codes get no extra handling there.
     */
    int REQUEST_CODE_PROMPT = 100;
    int REQUEST_CODE_RECHARGE = 101;
    int REQUEST_CODE_GIFTCARD = 102;
    int REQUEST_CODE_DISCOUNTS = 103;

    interface View extends IView {
        void initPage();

        void showLoadingHeader(boolean loading);

        /**
         * The presenter passes the same flag here that it gave showLoadingHeader for the same
         * refresh.
         */
        void hideLoadingHeader(boolean loading);

        void showNormalHeader();

        void showFrozenHeader();

        void showHeaderError(String errMsg);

        void updateBalance(long balance);

        void updateGiftcard(long value, int count);

        void updateHomeGrid();

        void initHomeGrid();

        /**
         * Takes a View visibility constant: the presenter passes VISIBLE when a load starts and
         * GONE when it succeeds.
         */
        void showGridLoading(int visibility);

        void showNetworkError();

        void showHomeGridError(String errorStr);

        void updateHomeGridData(RxHomePageGridTask.Result result);

        void showHomeGrid();

        void updateNeedRefresh(boolean needRefresh);

        void goBillRecord();

        void goGiftcardRecord();

        void goRecharge();

        void goDiscounts(EntryData entry);

        void openEntryItem(EntryData entryItem);

        void navigateTo(Intent entryIntent);

        void navigateTo(Class<? extends StepFragment> targetFragment, Bundle args);

        void showAppLockPrompt();

        void showPrivacyWarning(int status, String agreement);

        void finishMilicenter();
    }
}
