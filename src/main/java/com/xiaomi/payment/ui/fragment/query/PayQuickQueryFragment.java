/*
 * Runs a payment result query behind a progress dialog and shows the page as a popup. On activity
 * creation it hands its interval list to a PayQueryPresenter and then reacts to the presenter's
 * view callbacks. A count beginning shows the querying dialog and a count ending dismisses it.
 * Back is blocked while progress is reported and allowed again on timeout. A failure or a result
 * either returns a result to the caller or opens PayResultFragment.
 */
package com.xiaomi.payment.ui.fragment.query;

import android.os.Bundle;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.StepFragment;
import com.norlatix.common.ui.animation.PopupAnimatorFactory;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.fragment.query.contract.QueryContract;
import com.xiaomi.payment.ui.fragment.query.presenter.PayQueryPresenter;

/**
 * 查询加载页【有弹窗】
 */
public class PayQuickQueryFragment extends BaseProcessFragment implements QueryContract.View {

    /**
     * Eight intervals are passed unchanged to startQueryProgress; the first is 0 and the later
     * ones grow.
     */
    private int[] QUERY_INTERVAL = {0, 1, 1, 2, 3, 5, 7, 10};

    @Override
    public void handleError(int errorCode, String errorDesc, Throwable t) {

    }

    @Override
    public void handleProgress(int progress, boolean start) {

    }

    @Override
    public IPresenter onCreatePresenter() {
        return new PayQueryPresenter();
    }

    @Override
    public void returnResult(int resultCode, Bundle resultData) {
        // Stores the result before finishing so it goes with the close.
        setResult(resultCode, resultData);
        finish();
    }

    @Override
    public void showCountBegin(long countDown) {
        showProgressDialog(
                getString(R.string.mibi_progress_querying),
                false);
    }

    @Override
    public void showCountEnd() {
        dismissProgressDialog();
    }

    @Override
    public void showProgressStatus(long countDown, String msg, int status) {
        setCanBack(false);
    }

    @Override
    public void showTimeout() {
        setCanBack(true);
    }

    @Override
    public void showCountDown(long countDown) {

    }

    @Override
    public void showSuccess(Bundle data) {

    }

    @Override
    public void showFailed(Bundle data) {
        // Sets the resultCode stored in data, together with the whole bundle, as the result before
        // the fragment closes.
        setResult(data.getInt("resultCode"), data);
        finish("FLAG_APY", false);
    }

    @Override
    public void startResultFragment(Bundle analysisData) {
        startFragment(PayResultFragment.class, analysisData);
    }

    @Override
    public void showProcessError() {

    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setShowActionBar(false);
        ((PayQueryPresenter)getPresenter()).startQueryProgress(QUERY_INTERVAL);
    }

    @Override
    protected StepFragment.IAnimatorFactory onCreateAnimatorFactory() {
        return new PopupAnimatorFactory();
    }
}
