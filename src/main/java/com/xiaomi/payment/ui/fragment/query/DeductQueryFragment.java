/*
 * Shows what the deduct check reports, while DeductQueryPresenter makes the query and calls
 * showError or showSuccess. The screen first shows a querying message. On an error it replaces
 * that message with the error text and sets a cancelled result. On success it sets RESULT_OK and
 * opens DeductSuccessFragment with the same bundle.
 */
package com.xiaomi.payment.ui.fragment.query;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.fragment.query.contract.DeductQueryContract;
import com.xiaomi.payment.ui.fragment.query.presenter.DeductQueryPresenter;

/**
 * Asks the server whether the deduct sign-up went through: signed shows the success screen (the
 * list hears RESULT_OK), an error stays on this screen, and back leaves with it.
 */
public class DeductQueryFragment extends BaseProcessFragment implements DeductQueryContract.View {
    private TextView mProgressText;
    private TextView mErrorText;

    @Override
    public IPresenter onCreatePresenter() {
        return new DeductQueryPresenter();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_pay_check, container, false);
        mProgressText = (TextView) view.findViewById(R.id.progress_summary);
        mErrorText = (TextView) view.findViewById(R.id.progress_error);
        // Shown until the presenter calls showError or showSuccess.
        mProgressText.setText(R.string.mibi_progress_querying);
        return view;
    }

    @Override
    public void showError(String errorDesc) {
        mProgressText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(errorDesc);
        Bundle data = new Bundle();
        data.putString("payment_error_des", errorDesc);
        // The result is set now, so leaving this screen later returns RESULT_CANCELED and the
        // error text under "payment_error_des".
        setResult(Activity.RESULT_CANCELED, data);
    }

    @Override
    public void showSuccess(Bundle data) {
        // The result is set before the success screen opens, and that screen receives the same
        // bundle.
        setResult(Activity.RESULT_OK, data);
        startFragment(DeductSuccessFragment.class, data);
    }
}
