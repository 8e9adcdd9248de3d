/*
 * Shows a recharge as pending while a presenter polls its status, and updates the screen from the
 * presenter's callbacks. doInflateView binds the views. handleArguments supplies the title and
 * handleMemoryStorage supplies the amount. doActivityCreated builds the querying state from these
 * and starts polling with QUERY_INTERVAL. The QueryContract.View methods then drive the screen:
 * the countdown methods relabel the button and toggle the hint, showProgressStatus refreshes the
 * summary and error, showTimeout turns the button into an exit, and startResultFragment opens
 * RechargeResultFragment. Back presses are ignored until showTimeout or showProcessError sets
 * mCanBack.
 */
package com.xiaomi.payment.ui.fragment.query;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.StepActivity;
import com.norlatix.common.data.MemoryStorage;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.PadDialogActivity;
import com.norlatix.common.ui.PhoneCommonActivity;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.fragment.query.contract.QueryContract;
import com.xiaomi.payment.ui.fragment.query.presenter.RechargeQueryPresenter;

public class RechargeQueryFragment extends BaseProcessFragment implements QueryContract.View {
    // Delays between successive status queries
    private int[] QUERY_INTERVAL = {1, 2, 5, 10, 20, 30, 30};
    private TextView mProgressSummary;
    private TextView mProgressWarning;
    private TextView mProgressError;
    private TextView mProgressHint;
    private Button mButton;
    /**
     * Amount read from memory storage under "rechargeValue". Once handleMemoryStorage returns, it
     * is always greater than 0. It fills the summary in initProgressStatus and showTimeout.
     */
    private long mRechargeDenomMibi;
    /**
     * Gates doBackPressed. It is false while querying and becomes true only in showTimeout or
     * showProcessError.
     */
    private boolean mCanBack;
    private String mTitle;

    /**
     * Puts the screen in its querying state: a summary with the stored amount, a disabled query
     * button, and the hint and error hidden through showError(null).
     */
    private void initProgressStatus() {
        String denom = Utils.getSimplePrice(mRechargeDenomMibi);
        mProgressSummary.setText(getString(R.string.mibi_progress_submit_recharge_summary, denom));

        mButton.setText(R.string.mibi_btn_query);
        mButton.setEnabled(false);
        showError(null);
    }

    /**
     * The hint is hidden on every call. The error view appears only for a non-empty message, so
     * null or "" hides it.
     */
    private void showError(String errorMessage) {
        mProgressHint.setVisibility(View.GONE);
        if (TextUtils.isEmpty(errorMessage)) {
            mProgressError.setVisibility(View.GONE);
        } else {
            mProgressError.setVisibility(View.VISIBLE);
            mProgressError.setText(errorMessage);
        }
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        // Runs after the views are bound and the amount is read, because initProgressStatus
        // dereferences both.
        super.doActivityCreated(savedInstanceState);
        mCanBack = false;
        setTitle(mTitle);
        setBackButtonText(R.string.mibi_btn_prev);
        initProgressStatus();

        ((RechargeQueryPresenter) getPresenter()).startQueryProgress(QUERY_INTERVAL);
    }

    @Override
    public void doBackPressed() {
        // While mCanBack is false, back presses do nothing, so the user cannot leave mid-query.
        if (mCanBack) {
            finishCurrentProcess(false);
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_recharge_progress, container, false);
        mProgressSummary = (TextView) view.findViewById(R.id.progress_summary);
        mProgressWarning = (TextView) view.findViewById(R.id.progress_warning);
        mProgressError = (TextView) view.findViewById(R.id.progress_error);
        mProgressHint = (TextView) view.findViewById(R.id.progress_hint);
        mButton = (Button) view.findViewById(R.id.button_progress);
        return view;
    }

    @Override
    protected void handleArguments(Bundle arguments) {
        super.handleArguments(arguments);
        mTitle = arguments.getString("title");
    }

    @Override
    public void handleError(int errorCode, String errorDes, Throwable e) {

    }

    @Override
    protected void handleMemoryStorage(MemoryStorage memoryStorage) {
        super.handleMemoryStorage(memoryStorage);
        // A missing key yields 0, which fails the check below. The fragment therefore cannot
        // proceed without a positive amount.
        mRechargeDenomMibi = memoryStorage.getLong(mProcessId, "rechargeValue", 0L);
        if (mRechargeDenomMibi <= 0) {
            throw new IllegalArgumentException("mRechargeMibi should be greater than 0");
        }
    }

    @Override
    public void handleProgress(int flag, boolean isShowing) {
        if (isShowing) {
            String message = getString(R.string.mibi_progress_querying);
            showProgressDialog(message, false);
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * Finishes with the "FLAG_RECHARGE" flag. It is attached to the button only in showTimeout.
     */
    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish("FLAG_RECHARGE", false);
        }
    };

    @Override
    public IPresenter onCreatePresenter() {
        return new RechargeQueryPresenter();
    }

    @Override
    public void returnResult(int resultCode, Bundle data) {
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void showCountBegin(long seconds) {
        mButton.setText(getString(R.string.mibi_btn_count_down_auto, seconds));
        // The hint is shown only when no error is visible, so the error and hint never appear
        // together.
        if (mProgressError.getVisibility() == View.GONE) {
            mProgressHint.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showCountDown(long seconds) {
        mButton.setText(getString(R.string.mibi_btn_count_down_auto, seconds));
    }

    @Override
    public void showCountEnd() {
        // Ends the countdown by hiding the hint and restoring the query label. The button's
        // enabled state is left as it was.
        mProgressHint.setVisibility(View.GONE);

        mButton.setText(R.string.mibi_btn_query);
    }

    @Override
    public void showFailed(Bundle data) {
    }

    @Override
    public void showProcessError() {
        mCanBack = true;
        showProcessErrorDialog();
    }

    @Override
    public void showProgressStatus(long mibiFee, String errorMessage, int remoteStatus) {
        // Uses the fee reported by the presenter rather than the stored mRechargeDenomMibi.
        String denom = Utils.getSimplePrice(mibiFee);
        mProgressSummary.setText(getString(R.string.mibi_progress_submit_recharge_summary, denom));

        showError(errorMessage);

        mButton.setText(R.string.mibi_btn_query);
        mButton.setEnabled(false);
    }

    @Override
    public void showSuccess(Bundle data) {

    }

    @Override
    public void showTimeout() {
        mCanBack = true;
        // Result code 1002 is set before any exit, so leaving through the button or back returns
        // it.
        setResult(1002);

        String denom = Utils.getSimplePrice(mRechargeDenomMibi);
        mProgressSummary.setText(getString(R.string.mibi_progress_submit_recharge_summary, denom));
        mProgressWarning.setVisibility(View.VISIBLE);
        mProgressWarning.setText(R.string.mibi_progress_warning_check_with_contact);
        showError(null);

        mButton.setText(R.string.mibi_btn_recharge_other);
        // From here on, the button exits through mBackClickListener instead of querying.
        mButton.setOnClickListener(mBackClickListener);
        mButton.setEnabled(true);
    }

    @Override
    public void startResultFragment(Bundle input) {
        Bundle arguments = input;
        // A null input is replaced with an empty bundle so the title can still be passed on.
        if (arguments == null) {
            arguments = new Bundle();
        }
        arguments.putString("title", mTitle);
        Class<? extends StepActivity> activityFlag = PhoneCommonActivity.class;
        // On pads the result screen opens in a dialog-style activity instead of the phone
        // activity.
        if (Utils.isPad()) {
            activityFlag = PadDialogActivity.class;
        }
        startFragmentForResult(RechargeResultFragment.class, arguments, 0, null, activityFlag);
    }
}
