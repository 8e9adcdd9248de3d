/*
 * Asks the user to re-enter their account login password before a payment continues, and reports
 * the outcome to the caller. The login button checks for an empty password locally, then passes
 * the session user id and password to PaymentCheckPasswordPresenter. The presenter answers through
 * the contract callbacks, which either show an error and stop the button's progress or set a
 * result and finish. Success returns RESULT_OK, a risk result returns 1104 with its bundle, and a
 * frozen account returns 9.
 */
package com.xiaomi.payment.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.pay.contract.PaymentCheckPasswordContract;
import com.xiaomi.payment.pay.presenter.PaymentCheckPasswordPresenter;
import com.xiaomi.payment.platform.R;

/**
 * 验证登录密码页
 */
public class PaymentCheckPasswordFragment extends BaseProcessFragment implements PaymentCheckPasswordContract.View {
    private TextView mErrorInfoText;

    private EditText mPasswordEdit;
    private TextView mPasswordForget;
    /**
     * Its progress starts on each login tap; every error path calls stopProgress so the button
     * does not stay busy.
     */
    protected ProgressButton mLoginButton;

    private TextView mTitleText;

    private View.OnClickListener mLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Progress starts before validation, so an empty password reaches handleError, which
            // stops it again and shows the message.
            mLoginButton.startProgress();
            mErrorInfoText.setVisibility(View.INVISIBLE);
            String password = mPasswordEdit.getText().toString();
            if (TextUtils.isEmpty(password)) {
                handleError(0, getString(R.string.mibi_password_error), null);
                return;
            }
            // The user id comes from the current session, not from the form; only the password is
            // typed by the user.
            String userId = mSession.getUserId();
            startLogin(userId, password);
        }
    };

    private View.OnClickListener mForgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the forgot-password page of the account site in an outside viewer, in a new
            // task that is kept out of recents.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(MibiConstants.getAccountBaseUrl("/forgetPassword")));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        }
    };

    private void startLogin(String userId, String pwd) {
        PaymentCheckPasswordPresenter presenter = (PaymentCheckPasswordPresenter) getPresenter();
        presenter.startLogin(getActivity(), userId, pwd);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setShowActionBar(false);
    }

    @Override
    public void doDestroy() {
        super.doDestroy();
        // Hides the soft keyboard for the password field when the page is destroyed.
        Utils.showSoftInputMethod(getActivity(), mPasswordEdit, false);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_payment_check_password, null);
        View actionBar = view.findViewById(R.id.layout_action_bar);
        mTitleText = (TextView) actionBar.findViewById(R.id.action_bar_title);
        mTitleText.setText(R.string.mibi_payment_with_login_title);
        mErrorInfoText = (TextView) view.findViewById(R.id.error_info);
        mPasswordEdit = (EditText) view.findViewById(R.id.password_edit);
        mPasswordForget = (TextView) view.findViewById(R.id.password_forget);
        mPasswordForget.setOnClickListener(mForgetClickListener);
        mLoginButton = (ProgressButton) view.findViewById(R.id.button_pay);
        mLoginButton.setOnClickListener(mLoginClickListener);
        return view;
    }

    @Override
    public void handleCheckAuthSuccess() {
        // A successful check returns RESULT_OK with no extra data and closes the page.
        setResult(Activity.RESULT_OK, null);
        finish();
    }

    @Override
    public void handleError(int errorCode, String errorMsg, Throwable e) {
        mLoginButton.stopProgress();
        mErrorInfoText.setVisibility(View.VISIBLE);
        mErrorInfoText.setText(errorMsg);
    }

    @Override
    public void handleProgress(int hintResId, boolean cancelable) {

    }

    @Override
    public void handleRiskResultReturn(Bundle resultBundle) {
        // Passes the presenter's risk bundle back to the caller under result code 1104.
        setResult(1104, resultBundle);
        finish();
    }

    @Override
    public void handleUserCanceled() {
        mLoginButton.stopProgress();
    }

    @Override
    public IPresenter onCreatePresenter() {
        return new PaymentCheckPasswordPresenter();
    }

    @Override
    public void showAccountFrozen() {
        // A frozen account returns result code 9 with no data and closes the page.
        setResult(9);
        finish();
    }

    @Override
    public void showLoginAccountError(int errorCode, String errMessage) {
        // 错误码 3 时显示“忘记密码”入口
        if (errorCode == 3) {
            mPasswordForget.setVisibility(View.VISIBLE);
        } else {
            mPasswordForget.setVisibility(View.GONE);
        }
        handleError(errorCode, errMessage, null);
    }

    @Override
    public void showPasswordError() {
        mLoginButton.stopProgress();
        // A wrong password always reveals the forgot-password link, unlike showLoginAccountError,
        // which shows it only for code 3.
        mPasswordForget.setVisibility(View.VISIBLE);
        mErrorInfoText.setVisibility(View.VISIBLE);
        mErrorInfoText.setText(R.string.mibi_password_error);
    }

    @Override
    public void showProcessExpired() {
        mLoginButton.stopProgress();
        // An expired process is shown through the base class dialog instead of the inline error
        // text.
        this.showProcessErrorDialog();
    }
}
