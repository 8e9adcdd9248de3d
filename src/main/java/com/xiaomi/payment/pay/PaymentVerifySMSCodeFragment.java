/*
 * Runs the payment SMS-code check screen. handleArguments stores the phone number from the
 * arguments, and doInflateView relies on it being non-empty when it shortens the number for the
 * summary text. A countdown starts once the activity is created. The base class gets two lazily
 * built adapters: one checks the code by running CheckRiskTask, the other requests a new code.
 * Some server error codes end the screen and return the risk result to the caller.
 */
package com.xiaomi.payment.pay;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.base.TaskManager;
import com.norlatix.common.data.Session;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.BaseCheckRiskAndPayTask;
import com.xiaomi.payment.task.CheckRiskTask;
import com.xiaomi.payment.task.VerifyRegetSmsCodeTask;
import com.xiaomi.payment.ui.fragment.SMSCodeFragment;

public class PaymentVerifySMSCodeFragment extends SMSCodeFragment {
    /**
     * Holds the full number from the arguments until doInflateView overwrites it with its last
     * four characters.
     */
    protected String mPhoneNum;
    
    private VerifyCheckSMSCodeTaskAdapter mVerifyCheckSMSCodeTaskAdapter;
    private VerifyRegetSmsCodeTaskAdapter mVerifyRegetSmsCodeTaskAdapter;

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        // Starts only after the base setup in super, so the countdown runs on an already
        // initialised fragment.
        startCountDown(60);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.doInflateView(inflater, container, savedInstanceState);

        // For example, "12345678901" has length 11, so substring(7) leaves "8901". Strings of four
        // characters or fewer are shown unchanged.
        int length = mPhoneNum.length();
        if (length > 4) {
            mPhoneNum = mPhoneNum.substring(length - 4);
        }

        mSmsCodeSummaryText.setText(getString(R.string.mibi_summary_sms_code, mPhoneNum));
        return view;
    }

    @Override
    protected VerifyCheckSMSCodeTaskAdapter getCheckSMSCodeTaskAdapter() {
        // Built on first request and cached, so every call from the base class gets the same
        // adapter and the same CheckRiskTask.
        if (mVerifyCheckSMSCodeTaskAdapter == null) {
            mVerifyCheckSMSCodeTaskAdapter = new VerifyCheckSMSCodeTaskAdapter(getActivity(),
                    mSession, mTaskManager);
        }
        return mVerifyCheckSMSCodeTaskAdapter;
    }

    @Override
    protected RegetSmsCodeTaskAdapter getRegetSmsCodeTaskAdapter() {
        if (mVerifyRegetSmsCodeTaskAdapter == null) {
            mVerifyRegetSmsCodeTaskAdapter = new VerifyRegetSmsCodeTaskAdapter(getActivity(),
                    mSession, mTaskManager);
        }
        return mVerifyRegetSmsCodeTaskAdapter;
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);

        mPhoneNum = args.getString("payment_phone_num");
        // Rejecting null or empty here is what lets doInflateView call length() without a null
        // check.
        if(TextUtils.isEmpty(mPhoneNum)){
            throw new IllegalArgumentException(
                    "PhoneNum should not be null in PaymentVerifySMSCodeFragment");
        }
    }
    
    protected class VerifyCheckSMSCodeTaskAdapter extends CheckSMSCodeTaskAdapter<CheckRiskTask, Void, BaseCheckRiskAndPayTask.Result> {
        public VerifyCheckSMSCodeTaskAdapter(Context context, Session session,
                TaskManager taskManager) {
            super(context, taskManager, new CheckRiskTask(context, session));
        }

        @Override
        protected boolean handleServerErrorCode(String errorDes, int errorCode, BaseCheckRiskAndPayTask.Result result) {
            // Returning true tells the caller this code was handled here. For 7003 the error is
            // shown and the confirm button is enabled again so the user can enter the code once
            // more.
            if (errorCode == 7003) {
                handleError(errorDes, errorCode, result);
                mConfirmButton.setEnabled(true);
                return true;
            } else if(errorCode == 1985 || errorCode == 7002) {
                Bundle data = new Bundle();
                data.putSerializable("payment_risk_result", result);
                data.putInt("payment_error", errorCode);
                setResult(1104, data);
                finish();
                return true;
            }
            return false;
        }
    }

    protected class VerifyRegetSmsCodeTaskAdapter extends RegetSmsCodeTaskAdapter<VerifyRegetSmsCodeTask, Void, BasePaymentTask.Result> {
        public VerifyRegetSmsCodeTaskAdapter(Context context, Session session,
                TaskManager taskManager) {
            super(context, taskManager, new VerifyRegetSmsCodeTask(context, session));
        }
    }
}
