/*
 * Drives the wallet home through MiliCenterContract.View. startLoading sets up the page, then
 * loads the header (balance, frozen state, gift cards) and the grid. Each load is an RxJava task
 * run on the io scheduler, with its result delivered on the main thread. Each load keeps its
 * Subscription in a field: a new request cancels the previous one of the same kind, and onRelease
 * cancels both. Navigation helpers build intents for system settings and web pages and pass them
 * to the view. handleResult reloads the header after a successful recharge.
 */
package com.xiaomi.payment.homepage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.provider.Settings;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.MistatisticUtils;
import com.norlatix.common.decorator.AutoSave;
import com.norlatix.common.exception.NetworkException;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.hybrid.MibiHybridActivity;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxBalanceTask;
import com.xiaomi.payment.task.rxjava.RxHomePageGridTask;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The wallet home's logic: loads the head (balance, gift cards) and the home's content from the
 * payment server, and leads to the places the home offers.
 */
public class MiliCenterPresenter extends Presenter<MiliCenterContract.View> {
    /**
     * Set only by updateGiftcardValue.
     */
    @AutoSave.AutoSavable
    private long mGiftcardValue;
    /**
     * The current header and grid loads, kept so that a repeat refresh or a release can cancel an
     * earlier load that is still running.
     */
    private Subscription mHeaderSubscription;
    private Subscription mGridSubscription;

    public MiliCenterPresenter() {
        super(MiliCenterContract.View.class);
    }

    /** Shows the page and loads all of it. */
    public void startLoading() {
        // The page is set up and the grid updated and initialised before refreshHomeGrid(true,
        // true), which then loads the header and the grid together with the loading views shown.
        getView().initPage();
        getView().updateHomeGrid();
        getView().initHomeGrid();
        refreshHomeGrid(true, true);
    }

    public void refreshHeader(final boolean loading) {
        getView().showLoadingHeader(loading);
        // Cancelling the previous balance load first means only the latest request updates the
        // header. Without it, an older, slower reply could overwrite a newer one.
        if (mHeaderSubscription != null) {
            mHeaderSubscription.unsubscribe();
        }
        // RxBalanceTask runs on the io scheduler and its result is observed on the main thread,
        // where the view is touched. Failures arrive in the listener's handleError with a code and
        // a message.
        mHeaderSubscription = Observable.create(new RxBalanceTask(getContext(), getSession()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxBaseErrorHandleTaskListener<RxBalanceTask.Result>(getContext()) {
                    @Override
                    protected void handleSuccess(RxBalanceTask.Result result) {
                        getView().hideLoadingHeader(loading);
                        // A frozen account switches the header to its frozen form, but the balance
                        // and gift card figures are still updated below.
                        if (result.mFrozen) {
                            getView().showFrozenHeader();
                        } else {
                            getView().showNormalHeader();
                        }
                        getView().updateBalance(result.mBalance);
                        getView().updateGiftcard(result.mGiftcardValue, result.mGiftcardCount);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        getView().hideLoadingHeader(loading);
                        getView().showHeaderError(errorMessage);
                    }
                });
    }

    /** Loads the home's content, with the head too where asked, showing the progress where asked. */
    public void refreshHomeGrid(boolean withHeader, boolean showLoading) {
        // The header load starts first and runs alongside the grid load. It always shows its
        // loading state, whatever showLoading says.
        if (withHeader) {
            refreshHeader(true);
        }
        // With showLoading false the grid refreshes without its loading view:
        // refreshHomeGrid(false, false) reloads only the content, quietly.
        if (showLoading) {
            getView().showGridLoading(android.view.View.VISIBLE);
        }
        // As with the header, an unfinished earlier grid load is cancelled, so only the newest
        // result reaches updateHomeGridData.
        if (mGridSubscription != null) {
            mGridSubscription.unsubscribe();
        }
        mGridSubscription = Observable.create(new RxHomePageGridTask(getContext(), getSession()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxBaseErrorHandleTaskListener<RxHomePageGridTask.Result>(getContext()) {
                    @Override
                    protected void handleSuccess(RxHomePageGridTask.Result result) {
                        getView().showGridLoading(android.view.View.GONE);
                        getView().updateHomeGridData(result);
                        getView().showHomeGrid();
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        // A NetworkException first triggers the general network-error view; the
                        // grid error message is shown in every case, so a network failure gets
                        // both.
                        if (throwable instanceof NetworkException) {
                            getView().showNetworkError();
                        }
                        getView().showHomeGridError(errorMessage);
                    }
                });
    }

    public void updateGiftcardValue(long value) {
        mGiftcardValue = value;
    }

    /** Opens an item of the home's grid. */
    public void checkEntryItem(EntryData entryItem) {
        getView().openEntryItem(entryItem);
    }

    /** Puts a shortcut to the wallet on the launcher. */
    public void sendToDesktop(Activity activity) {
        // Returns without any message when there is no ShortcutManager or the launcher cannot pin
        // shortcuts.
        ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
        if (manager == null || !manager.isRequestPinShortcutSupported()) {
            return;
        }
        // The shortcut's intent carries a fixed action and is limited to this app's own package.
        Intent intent = new Intent("com.xiaomi.action.VIEW_MILI_CENTER").setPackage(activity.getPackageName());
        // The fixed shortcut id means repeated requests refer to the same pinned shortcut.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(activity, "mibi_milicenter")
                .setShortLabel(activity.getString(R.string.mibi_milicenter_title))
                .setIcon(Icon.createWithResource(activity, R.drawable.mibi_guide_default))
                .setIntent(intent)
                .build();
        // No callback intent is given, so nothing is notified when the user accepts the pin.
        manager.requestPinShortcut(shortcut, null);
    }

    /** The system's security settings, where the screen lock that guards apps is set. */
    public void goLockPatternSetting() {
        getView().navigateTo(new Intent(Settings.ACTION_SECURITY_SETTINGS));
    }

    /**
     * Builds an intent for the in-app web view, with the full URL that MibiConstants.getWebUrl
     * makes from a page key, such as "faq" for goFAQ.
     */
    private Intent webPage(String page) {
        return new Intent(getContext(), MibiHybridActivity.class)
                .putExtra(MibiHybridActivity.EXTRA_URL, MibiConstants.getWebUrl(page));
    }

    public void goFAQ() {
        getView().navigateTo(webPage("faq"));
    }

    /**
     * Returns the intent without starting it; goFeedback passes the same intent to the view's
     * navigateTo.
     */
    public Intent getFeedbackIntent() {
        return webPage("feedback");
    }

    public void goFeedback() {
        getView().navigateTo(getFeedbackIntent());
    }

    /** Tells the statistics where the user came from to recharge. */
    public void sendMirefAnalyticsData() {
        Map<String, String> data = new HashMap<String, String>();
        Bundle args = getArguments();
        // Without arguments, "miref" is recorded with a null value, which HashMap accepts.
        data.put("miref", args == null ? null : args.getString("miref"));
        MistatisticUtils.sendAnalyticsData("recharge_click", data);
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
        // Base handling runs for every result; only RESULT_OK goes on to the cases below.
        super.handleResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == MiliCenterContract.REQUEST_CODE_PROMPT) {
            // the first-use notice is confirmed: on to the recharge
            getView().goRecharge();
        } else if (requestCode == MiliCenterContract.REQUEST_CODE_RECHARGE) {
            // After a successful recharge, the header reloads with its loading state so the new
            // balance is shown.
            refreshHeader(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Both loads are cancelled on release, so their callbacks, which call getView(), do not
        // run afterwards.
        if (mHeaderSubscription != null) {
            mHeaderSubscription.unsubscribe();
        }
        if (mGridSubscription != null) {
            mGridSubscription.unsubscribe();
        }
    }
}
