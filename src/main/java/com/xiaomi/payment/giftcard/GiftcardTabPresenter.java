/*
 * Loads one type of gift card, page by page, through a shared RxGiftcardTask and reports to the
 * tab view. onInit creates the task once. fetchGiftcards either resets the task to the first page
 * or advances it, then runs it on an I/O thread and delivers results on the main thread. Each
 * request gets a new listener that carries its first-page flag, plus a network handler. Success,
 * empty results, errors and network failures all reach the view after the progress indicator is
 * cleared.
 */
package com.xiaomi.payment.giftcard;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.exception.rxjava.ExceptionDispatcher;
import com.norlatix.common.exception.rxjava.NetworkExceptionHandler;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

class GiftcardTabPresenter extends Presenter<GiftcardContract.GiftcardTabView> implements GiftcardContract.Presenter {


    /**
     * The task is created in onInit and reused across requests, so it keeps its paging position
     * between fetches. onInit must run before fetchGiftcards.
     */
    private RxGiftcardTask mGiftcardTask;
    private int mGiftcardType;

    public GiftcardTabPresenter(int type) {
        super(GiftcardContract.GiftcardTabView.class);
        mGiftcardType = type;
    }

    private class GiftcardNetworkExceptionHandler extends NetworkExceptionHandler {

        public GiftcardNetworkExceptionHandler(Context context) {
            super(context);
        }

        @Override
        public boolean handle(Throwable throwable, Bundle bundle,
                                 ExceptionDispatcher exceptionDispatcher) {
            // Falls back to the generic network summary when the bundle carries no description.
            if (!bundle.containsKey("errDesc")) {
                bundle.putString("errDesc", GiftcardTabPresenter.this.getContext().getString(R.string.mibi_error_network_summary));
            }
            getView().handleProgress(0, false);
            getView().showNetworkError(bundle.getString("errDesc"));
            return true;
        }
    }

    private class GiftcardListTaskListener extends
            RxBaseErrorHandleTaskListener<RxGiftcardTask.Result> {

        private boolean mIsFirstPage;

        public GiftcardListTaskListener(Context context) {
            super(context);
        }

        public void setFirstPage(boolean isFirstPage) {
            mIsFirstPage = isFirstPage;
        }

        @Override
        protected void handleSuccess(RxGiftcardTask.Result result) {
            getView().handleProgress(0, false);
            ArrayList<RxGiftcardTask.Result.GiftcardItem> mGiftcards = result.mGiftcards;
            // An empty first page shows the empty-state view naming the type. An empty later page
            // is passed on as a list, so the view shows its end-of-list hint instead.
            if (mGiftcards == null || mGiftcards.isEmpty()) {
                if (mIsFirstPage) {
                    getView().showGiftcardEmpty(getTypeString());
                } else {
                    getView().showGiftcardList(false, mGiftcards);
                }
            } else if (mIsFirstPage) {
                getView().showGiftcardList(true, mGiftcards);
            } else {
                getView().showGiftcardList(false, mGiftcards);
            }
        }

        @Override
        protected void handleError(int i, String string, Throwable throwable) {
            getView().handleProgress(0, false);
            getView().handleError(i, string, throwable);
        }
    }

    private void getGiftcardsFirstPage() {
        mGiftcardTask.setFirstPage();
        mGiftcardTask.setParams(mGiftcardType);
        GiftcardListTaskListener listener = new GiftcardListTaskListener(getContext());
        listener.getDispatcher().register(new GiftcardNetworkExceptionHandler(getContext()));
        listener.setFirstPage(true);
        // The task runs on Schedulers.io(), and observeOn delivers results to the listener on the
        // main thread. The later subscribeOn(mainThread) makes doOnSubscribe run on the main
        // thread, so the progress call can touch views.
        Observable.create(mGiftcardTask)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(0, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(listener);
    }

    private void getGiftcardsNextPage() {
        // Advances the task's page before the type is applied again and the request starts. The
        // first-page path calls setFirstPage here instead.
        mGiftcardTask.nextPage();
        mGiftcardTask.setParams(mGiftcardType);
        GiftcardListTaskListener listener = new GiftcardListTaskListener(getContext());
        listener.getDispatcher().register(new GiftcardNetworkExceptionHandler(getContext()));
        listener.setFirstPage(false);
        Observable.create(mGiftcardTask)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        getView().handleProgress(0, true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(listener);
    }

    public void fetchGiftcards(boolean isFirstPage) {
        if (isFirstPage) {
            getGiftcardsFirstPage();
        } else {
            getGiftcardsNextPage();
        }
    }

    @Override
    public void onInit(Bundle bundle) {
        if (mGiftcardTask == null) {
            mGiftcardTask = new RxGiftcardTask(getContext(), getSession());
            mGiftcardTask.setParams(mGiftcardType);
        }
    }

    /**
     * Maps types 1, 2 and 3 to the available, unavailable and used labels. Any other type throws,
     * and because this is only called when a first page comes back empty, a bad type shows up only
     * then.
     */
    private String getTypeString(){
        String text = null;
        switch (mGiftcardType) {
            case 1:
                text = getContext().getString(R.string.mibi_giftcard_available);
                break;
            case 2:
                text = getContext().getString(R.string.mibi_giftcard_unavailable);
                break;
            case 3:
                text = getContext().getString(R.string.mibi_giftcard_used);
                break;
            default:
                throw new IllegalStateException("gift card type error , type = " + mGiftcardType);
        }
        return text;
    }
}
