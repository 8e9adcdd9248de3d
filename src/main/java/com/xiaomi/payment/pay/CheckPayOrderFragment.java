/*
 * Runs the order check step. On first creation it asks CheckPayOrderPresenter to start the check,
 * and the presenter answers through handleCheckSuccess, handleCheckError, handleError or
 * showPrivacyWarning. Success launches the fragment and activity classes named in the result
 * bundle. Every failure goes through showError, which swaps the progress line for the message and
 * sets RESULT_CANCELED with the error code and description.
 */
package com.xiaomi.payment.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.base.StepActivity;
import com.norlatix.common.base.StepFragment;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.pay.contract.CheckPayOrderContract;
import com.xiaomi.payment.pay.presenter.CheckPayOrderPresenter;
import com.xiaomi.payment.platform.R;

/**
 * The first step of paying an order: while the server checks it, a progress line; its answer
 * opens the screen that pays it (under the flag "FLAG_APY"), whose result ends the payment: a
 * paid order (1004) is RESULT_OK for the caller, anything else is handed on as it came. An error
 * stays on the screen, and back leaves with it.
 */
public class CheckPayOrderFragment extends BaseProcessFragment implements CheckPayOrderContract.View {
    /**
     * Request code of the paying screen; doFragmentResult acts only on results with this code.
     */
    static final int REQUEST_PAY = 0;

    private TextView mProgressText;
    private TextView mErrorText;

    @Override
    public IPresenter onCreatePresenter() {
        return new CheckPayOrderPresenter();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_pay_check, container, false);
        mProgressText = (TextView) view.findViewById(R.id.progress_summary);
        mErrorText = (TextView) view.findViewById(R.id.progress_error);
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(R.string.mibi_pay_title);
        // Runs only on a fresh start; after recreation from saved state, the check is not started
        // again.
        if (savedInstanceState == null) {
            ((CheckPayOrderPresenter) getPresenter()).startCheck();
        }
    }

    private void showError(int errorCode, String errorMessage, Bundle result) {
        mProgressText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(errorMessage);
        // When the check returned a result bundle, that same bundle gets the error keys added and
        // becomes the result.
        Bundle data = result == null ? new Bundle() : result;
        data.putInt("payment_error", errorCode);
        data.putString("payment_error_des", errorMessage);
        setResult(Activity.RESULT_CANCELED, data);
    }

    @Override
    public void handleError(int errorCode, String errorMessage, Throwable e) {
        showError(errorCode, errorMessage, null);
    }

    @Override
    public void showPrivacyWarning(int desCode, String installParam) {
        // The privacy-warning status becomes the error code, shown with a fixed warning message.
        showError(desCode, getString(R.string.mibi_privacy_warning_message), null);
    }

    @Override
    public void handleCheckError(int errorCode, String errorMessage, Bundle result) {
        showError(errorCode, errorMessage, result);
    }

    @Override
    public void handleCheckSuccess(String processId, Bundle result) {
        // The process id is added to the bundle that becomes the next screen's arguments, and is
        // also kept in mProcessId.
        result.putString("processId", processId);
        mProcessId = processId;
        // The result must hold Class objects under "fragment" and "activity"; the casts do not
        // check the StepFragment and StepActivity bounds.
        Class<? extends StepFragment> fragment = (Class<? extends StepFragment>) result.getSerializable("fragment");
        Class<? extends StepActivity> activity = (Class<? extends StepActivity>) result.getSerializable("activity");
        startFragmentForResult(fragment, result, REQUEST_PAY, "FLAG_APY", activity);
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PAY) {
            // A result of 1004 becomes RESULT_OK (-1); RESULT_CANCELED or any other code is passed
            // on unchanged, and the fragment finishes in every case.
            setResult(resultCode == 1004 ? Activity.RESULT_OK : resultCode, data);
            finish();
        }
    }
}
