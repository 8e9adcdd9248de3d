/*
 * Runs a payment result query on a page where a progress button, not a dialog, reports the state.
 * On activity creation it blocks back, resets the button to a disabled query label and hands its
 * interval list to a PayQueryPresenter. Presenter callbacks then write the count into the button
 * text, start or stop the button's progress animation, and reset the label when a count ends. They
 * also return a result, open PayResultFragment, or show an error dialog with back allowed again.
 */
package com.xiaomi.payment.ui.fragment.query;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.StepFragment;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.ui.animation.PopupAnimatorFactory;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.fragment.query.contract.QueryContract;
import com.xiaomi.payment.ui.fragment.query.presenter.PayQueryPresenter;

public class PayWaitQueryFragment extends BaseProcessFragment implements QueryContract.View {

    private ProgressButton mButton;

    /**
     * Eight intervals are passed unchanged to startQueryProgress; unlike the quick query, they
     * start at 1 and stay larger.
     */
    private int[] QUERY_INTERVAL = {1, 10, 10, 10, 5, 5, 5, 5};

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.mibi_payment_progress, container,
                false);
        mButton = (ProgressButton) contentView.findViewById(R.id.button_progress);

        return contentView;
    }

    @Override
    public void handleError(int errorCode, String errorDesc, Throwable t) {

    }

    @Override
    public IPresenter onCreatePresenter() {
        return new PayQueryPresenter();
    }

    @Override
    public void returnResult(int resultCode, Bundle resultData) {
        setResult(resultCode, resultData);
        finish();
    }

    @Override
    public void showCountBegin(long countDown) {
        // showCountBegin and showCountDown format the same string with the current count, so the
        // label follows each step.
        mButton.setText(getString(R.string.mibi_btn_count_down_auto, countDown));
    }

    @Override
    public void showCountEnd() {
        mButton.setText(R.string.mibi_btn_query);
    }


    @Override
    public void showProgressStatus(long countDown, String msg, int status) {
        // Resets the button to its disabled query label and blocks back while progress is
        // reported; showTimeout and showProcessError are the callbacks that allow back again.
        initProgressStatus();
        setCanBack(false);
    }


    // 初始化方法
    private void initProgressStatus() {
        mButton.setText(R.string.mibi_btn_query);
        mButton.setEnabled(false);
    }

    @Override
    public void handleProgress(int progress, boolean start) {
        if (start) {
            mButton.startProgress();
        } else {
            mButton.stopProgress();
        }
    }

    @Override
    public void showTimeout() {
        setCanBack(true);
    }

    @Override
    public void showCountDown(long countDown) {
        mButton.setText(getString(R.string.mibi_btn_count_down_auto, countDown));
    }

    @Override
    public void showSuccess(Bundle data) {

    }

    @Override
    public void showFailed(Bundle data) {
        setResult(data.getInt("resultCode"), data);
        finish("FLAG_APY", false);
    }

    @Override
    public void startResultFragment(Bundle analysisData) {
        startFragment(PayResultFragment.class, analysisData);
    }

    @Override
    public void showProcessError() {
        setCanBack(true);
        showProcessErrorDialog();
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setShowActionBar(false);
        setCanBack(false);
        // The button is disabled before the query starts, so it takes no taps while the presenter
        // counts.
        initProgressStatus();
        ((PayQueryPresenter)getPresenter()).startQueryProgress(QUERY_INTERVAL);
    }

    @Override
    protected StepFragment.IAnimatorFactory onCreateAnimatorFactory() {
        return new PopupAnimatorFactory();
    }
}
