/*
 * Declares the calls between a gift card tab and its presenter. The presenter fetches pages of
 * cards and reports back through the view's callbacks for the list, the empty state, network
 * errors, other errors and progress.
 */
package com.xiaomi.payment.giftcard;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.IView;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

import java.util.ArrayList;

/** A gift card tab and its presenter. */
public interface GiftcardContract {

    interface GiftcardTabView extends IView {
        void showGiftcardEmpty(String giftcardType);

        void showGiftcardList(boolean isFirstPage, ArrayList<RxGiftcardTask.Result.GiftcardItem> giftcards);

        void showNetworkError(String errDesc);

        void handleError(int errCode, String errSummary, Throwable ex);

        void handleProgress(int errCode, boolean isShow);
    }

    interface Presenter extends IPresenter {
        void fetchGiftcards(boolean isFirstPage);
    }
}
