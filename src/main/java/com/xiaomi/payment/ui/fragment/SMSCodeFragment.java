/*
 * Verifies an SMS code for the payment step named by the "processId" argument. Subclasses supply
 * two task adapters: one sends a new code, one checks the typed code. The confirm button checks
 * that the field is not empty and then passes the code to the check adapter. On success, that
 * adapter returns RESULT_OK and finishes the fragment. The resend button starts the resend
 * adapter; on success it starts a 60-step countdown, which keeps the resend button disabled until
 * the countdown ends or is cancelled. All adapters share the process id, the task manager and one
 * error label.
 */
package com.xiaomi.payment.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.base.BasePaymentTaskAdapter;
import com.norlatix.common.base.TaskAdapter;
import com.norlatix.common.base.TaskManager;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.data.Utils;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.CountDownTask;

/**
 * It's assumed that pass parameter "processId" to this fragment.
 */
public abstract class SMSCodeFragment extends BaseFragment {

    private EditText mSmsCodeEdit;
    private TextView mSmsCodeErrorInfo;
    
    protected ProgressButton mConfirmButton;
    protected ProgressButton mRegetSmsCodeButton;
    
    protected TextView mTitleText;
    protected TextView mSmsCodeSummaryText;

    protected TaskManager mTaskManager;

    protected String mProcessId;

    private CountDownTaskAdapter mCountDownTaskAdapter;

    /**
     * An empty field is rejected locally and never reaches the check task.
     */
    private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            String smsCode = mSmsCodeEdit.getText().toString();
            // check sms code
            if (TextUtils.isEmpty(smsCode)) {
                mSmsCodeErrorInfo.setVisibility(View.VISIBLE);
                mSmsCodeErrorInfo.setText(getString(R.string.mibi_sms_code_empty));
            } else {
                // hide error info view
                mSmsCodeErrorInfo.setVisibility(View.GONE);
                // start to check sms code
                startCheckSMSCode(smsCode);
            }
        }
    };

    private View.OnClickListener mRegetSmsCodeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            startRegetSMSCode();
            // Re-enables confirm because a rejected code disables it in
            // CheckSMSCodeTaskAdapter.handleError; a fresh code makes another check meaningful.
            mConfirmButton.setEnabled(true);
            // Stops repeat sends. A later successful send runs the countdown, which enables this
            // button again when it ends or is cancelled.
            mRegetSmsCodeButton.setEnabled(false);
        }
    };
    
    @Override
    public void doActivityCreated(Bundle args) {
        super.doActivityCreated(args);
        mTitleText.setText(R.string.mibi_title_sms_code);
        setShowActionBar(false);
    }
    
    @Override
    public void doDestroy() {
        super.doDestroy();
        // hide soft input method
        Utils.showSoftInputMethod(getActivity(), mSmsCodeEdit, false);
    }
    
    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.mibi_payment_verify_sms_code, null);

        // The title view is looked up inside the action-bar include, not directly in the root
        // view.
        mTitleText = (TextView) rootView.findViewById(R.id.layout_action_bar).findViewById(
                R.id.action_bar_title);
        mRegetSmsCodeButton = (ProgressButton) rootView.findViewById(R.id.button_reget_sms_code);
        mRegetSmsCodeButton.setOnClickListener(mRegetSmsCodeClickListener);
        mConfirmButton = (ProgressButton) rootView.findViewById(R.id.button_confirm);
        mConfirmButton.setOnClickListener(mConfirmClickListener);
        mSmsCodeEdit = (EditText) rootView.findViewById(R.id.edit_sms_code);
        mSmsCodeErrorInfo = (TextView) rootView.findViewById(R.id.sms_code_error_info);
        mSmsCodeSummaryText = (TextView) rootView.findViewById(R.id.sms_code_summary);
        return rootView;
    }
    
    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        // The process id is sent with both resend and check requests; if the argument is absent,
        // it is null.
        mProcessId = args.getString("processId");
        mTaskManager = getTaskManager();
    }

    protected abstract RegetSmsCodeTaskAdapter getRegetSmsCodeTaskAdapter();

    protected abstract CheckSMSCodeTaskAdapter getCheckSMSCodeTaskAdapter();

    protected void startCheckSMSCode(String smsCode) {
        getCheckSMSCodeTaskAdapter().start(smsCode);
    }

    /**
     * Creates the countdown adapter only once and reuses it. Each call only replaces the count and
     * starts the task again.
     */
    protected void startCountDown(int count) {
        if (mCountDownTaskAdapter == null) {
            mCountDownTaskAdapter = new CountDownTaskAdapter(mTaskManager);
        }
        mCountDownTaskAdapter.start(count);
    }

    protected void startRegetSMSCode() {
        getRegetSmsCodeTaskAdapter().start();
    }

    /**
     * Drives the resend button's label from a CountDownTask. Start shows the full count in gray
     * and disables the button, each progress value rewrites the label, and both completion and
     * cancellation restore the normal text, colour and enabled state.
     */
    private class CountDownTaskAdapter extends
            TaskAdapter<CountDownTask, Integer, Void> {
        
        private int mCount;
        
        public CountDownTaskAdapter(TaskManager manager) {
            super(manager, new CountDownTask(true));
        }
        
        @Override
        protected SortedParameter onPrepareParameters() {
            SortedParameter params = new SortedParameter();
            // Passes the starting count to the task under "count".
            params.add("count", mCount);
            return params;
        }

        @Override
        public void onProgressUpdate(Integer count) {
            mRegetSmsCodeButton.setText(getString(
                    R.string.mibi_button_count_down_reget, count));
        }

        @Override
        public void onTaskCancelled(Void result) {
            mRegetSmsCodeButton.setText(R.string.mibi_button_reget);
            mRegetSmsCodeButton.setTextColor(getResources().getColor(
                    R.color.mibi_text_color_payment_get_sms_code));
            mRegetSmsCodeButton.setEnabled(true);
        }

        @Override
        public void onTaskComplete(Void result) {
            mRegetSmsCodeButton.setText(R.string.mibi_button_reget);
            mRegetSmsCodeButton.setTextColor(getResources().getColor(
                    R.color.mibi_text_color_payment_get_sms_code));
            mRegetSmsCodeButton.setEnabled(true);
        }

        @Override
        public void onTaskStart() {
            mRegetSmsCodeButton.setText(getString(
                    R.string.mibi_button_count_down_reget, mCount));
            mRegetSmsCodeButton.setTextColor(Color.GRAY);
            mRegetSmsCodeButton.setEnabled(false);
        }

        /**
         * mCount has to be stored before super.start, because onPrepareParameters and onTaskStart
         * both read it.
         */
        public void start(int count) {
            this.mCount = count;
            super.start();
        }
    }

    public abstract class RegetSmsCodeTaskAdapter <TaskType extends BasePaymentTask<Progress, TaskResult>, Progress, TaskResult extends BasePaymentTask.Result>
            extends BasePaymentTaskAdapter<TaskType, Progress, TaskResult> {

    /**
     * Shows the server's error text in the shared label below the code field.
     */
    @Override
    protected void handleError(String errorMessage, int errorCode, TaskResult result) {
        mSmsCodeErrorInfo.setVisibility(View.VISIBLE);
        mSmsCodeErrorInfo.setText(errorMessage);
    }

        public RegetSmsCodeTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
            super(context, taskManager, task);
        }

        @Override
        protected void handleSuccess(BasePaymentTask.Result result) {
            // A sent code starts a 60-step countdown: the button reads the countdown text with 60,
            // then follows each progress value the task reports, until completion restores
            // "reget".
            startCountDown(60);
        }

        @Override
        protected boolean onPostConnection() {
            mRegetSmsCodeButton.stopProgress();
            return true;
        }

        @Override
        protected void onPreConnection() {
            // The spinner starts and any earlier error is hidden before the request goes out;
            // onPostConnection stops the spinner afterwards.
            mRegetSmsCodeButton.startProgress();
            mSmsCodeErrorInfo.setVisibility(View.GONE);
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            SortedParameter params = new SortedParameter();
            params.add("processId", mProcessId);
            return params;
        }
    }

    /**
     * Sends the typed code with the process id for verification. A rejection disables confirm
     * until a new code is requested, while a network failure leaves confirm usable so the same
     * code can be retried.
     */
    public abstract class CheckSMSCodeTaskAdapter<TaskType extends BasePaymentTask<Progress, TaskResult>, Progress, TaskResult extends BasePaymentTask.Result>
            extends
            BasePaymentTaskAdapter<TaskType, Progress, TaskResult> {

        protected String mSmsCode;

        public CheckSMSCodeTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
            super(context, taskManager, task);
        }

        @Override
        protected void handleError(String errorMessage, int errorCode, TaskResult result) {
            mSmsCodeErrorInfo.setVisibility(View.VISIBLE);
            mSmsCodeErrorInfo.setText(errorMessage);
            // The rejected code cannot be resubmitted; the resend listener turns confirm back on.
            mConfirmButton.setEnabled(false);
        }

        @Override
        protected void handleNetworkError(int exceptionCode,
                int statusCode, TaskResult result) {
            super.handleNetworkError(exceptionCode, statusCode, result);
            // enable confirm button if network error
            mConfirmButton.setEnabled(true);
        }

        @Override
        protected void handleSuccess(TaskResult result) {
            // return success when the sms code is verified
            setResult(Activity.RESULT_OK, null);
            // finish current fragment, go back to previous fragment
            finish();
        }

        @Override
        protected boolean onPostConnection() {
            mConfirmButton.stopProgress();
            return true;
        }

        @Override
        protected void onPreConnection() {
            // hide error info before checking the sms code
            mSmsCodeErrorInfo.setVisibility(View.GONE);
            mConfirmButton.startProgress();
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            SortedParameter params = new SortedParameter();
            params.add("processId", mProcessId);
            // The smsCode parameter is left out when the code is empty or null, so the request
            // carries only the process id.
            if (!TextUtils.isEmpty(mSmsCode)) {
                params.add("smsCode", mSmsCode);
            }
            return params;
        }

        /**
         * Stores the code before starting, because onPrepareParameters reads mSmsCode when the
         * request is built.
         */
        public void start(String smsCode) {
            this.mSmsCode = smsCode;
            start();
        }
    }
}
