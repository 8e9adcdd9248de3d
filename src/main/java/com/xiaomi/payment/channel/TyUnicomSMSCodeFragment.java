/*
 * Runs the SMS-code verification step for one charge on this carrier channel, on top of the shared
 * SMS code fragment. handleArguments fills the pay id, charge amount and phone number. The
 * inflated prompt shows that phone number, and once the activity is created a request for a new
 * SMS code starts on its own. Two lazily built adapters plug this channel's check and re-request
 * tasks into the base fragment. The re-request adapter gets the three argument values through init
 * and sends them as request parameters, so arguments must be handled before it is fetched.
 */
package com.xiaomi.payment.channel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.common.base.TaskManager;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.CheckTySMSCodeTask;
import com.xiaomi.payment.task.TyUnicomRegetSmsCodeTask;
import com.xiaomi.payment.ui.fragment.SMSCodeFragment;

public class TyUnicomSMSCodeFragment extends SMSCodeFragment {
    /**
     * Charge amount read from the arguments and passed on as chargeFee when a new code is
     * requested.
     */
    private long mDenominationMoney;

    private String mPayId;
    protected String mPhoneNum;

    /**
     * Built on first use by the getters below and reused afterwards, so each fragment keeps one
     * adapter of each kind.
     */
    private TyCheckSMSCodeTaskAdapter mTyCheckSMSCodeTaskAdapter;
    private TyRegetSmsCodeTaskAdapter mTyRegetSmsCodeTaskAdapter;

    protected class TyCheckSMSCodeTaskAdapter 
            extends CheckSMSCodeTaskAdapter<CheckTySMSCodeTask, Void, CheckTySMSCodeTask.Result> {

        public TyCheckSMSCodeTaskAdapter(Context context, Session session, TaskManager taskManager) {
            super(context, taskManager, new CheckTySMSCodeTask(context, session));
        }

        @Override
        protected boolean handleServerErrorCode(String action, int errCode, CheckTySMSCodeTask.Result result) {
            // 7003: report the error and let the user confirm again
            if (errCode == 7003) {
                handleError(action, errCode, result);
                mConfirmButton.setEnabled(true);
                // Returning true marks the code as handled, so the base class's generic
                // server-error handling is skipped.
                return true;
            }

            // Every other error code keeps the base class behaviour.
            return super.handleServerErrorCode(action, errCode, result);
        }
    }

    protected class TyRegetSmsCodeTaskAdapter 
            extends RegetSmsCodeTaskAdapter<TyUnicomRegetSmsCodeTask, Void, TyUnicomRegetSmsCodeTask.Result> {
        private String mDenominationPayId;
        private long mDenominationMoney;
        private String mPhoneNum;

        public TyRegetSmsCodeTaskAdapter(Context context, Session session, TaskManager taskManager) {
            super(context, taskManager, new TyUnicomRegetSmsCodeTask(context, session));
        }

        /**
         * Storing the values and calling start together means every call to init sends a new
         * request at once.
         */
        public void init(String denominationPayId, long denominationMoney, String phoneNum) {
            mDenominationPayId = denominationPayId;
            mDenominationMoney = denominationMoney;
            mPhoneNum = phoneNum;

            start();
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            // The channel's three fields are added to whatever parameters the base adapter already
            // prepares.
            SortedParameter parameter = super.onPrepareParameters();

            parameter.add("payId", mDenominationPayId);
            parameter.add("chargeFee", mDenominationMoney);
            parameter.add("mobileNo", mPhoneNum);

            return parameter;
        }
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        // The user gets a code on entering the screen, without pressing a resend button first.
        startRegetSMSCode();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.doInflateView(inflater, container, savedInstanceState);
        //显示提示信息和手机号码
        mSmsCodeSummaryText.setText(getString(R.string.mibi_get_phone_sms_prompt, mPhoneNum));
        return v;
    }

    @Override
    protected TyCheckSMSCodeTaskAdapter getCheckSMSCodeTaskAdapter() {
        if (mTyCheckSMSCodeTaskAdapter == null) {
            mTyCheckSMSCodeTaskAdapter = new TyCheckSMSCodeTaskAdapter(getActivity(), mSession, mTaskManager);
        }
        return mTyCheckSMSCodeTaskAdapter;
    }

    @Override
    protected RegetSmsCodeTaskAdapter getRegetSmsCodeTaskAdapter() {
        if (mTyRegetSmsCodeTaskAdapter == null) {
            mTyRegetSmsCodeTaskAdapter = new TyRegetSmsCodeTaskAdapter(getActivity(), mSession, mTaskManager);
        }
        // Because init calls start, each call to this getter also sends a fresh code request with
        // the current argument values, not only the first call.
        mTyRegetSmsCodeTaskAdapter.init(mPayId, mDenominationMoney, mPhoneNum);
        return mTyRegetSmsCodeTaskAdapter;
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        // A missing key leaves the string fields null and the amount 0, and those values are then
        // sent as they are.
        mPayId = args.getString("payId");
        mDenominationMoney = args.getLong("payment_denomination_money");
        mPhoneNum = args.getString("payment_phone_num");
    }
}
