/*
 * Shows a checked order, taken from the "payment_check_order_result" argument, and runs the
 * payment steps through PaymentOrderInfoPresenter. Four choice fields hold which funds pay.
 * showOrder asks the presenter for the total those funds make available, and every check or pay
 * call passes the same fields. Each step the presenter asks for opens a child screen under its own
 * request code. doFragmentResult routes every returning result: on to paying, to another check,
 * back to the order with new choices, to a query screen, or to an error.
 */
package com.xiaomi.payment.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.hybrid.MibiHybridUtils;
import com.xiaomi.payment.pay.contract.PaymentOrderInfoContract;
import com.xiaomi.payment.pay.presenter.PaymentOrderInfoPresenter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxCheckPaymentTask;
import com.xiaomi.payment.ui.fragment.query.PayQuickQueryFragment;
import com.xiaomi.payment.ui.fragment.query.PayResultFragment;
import com.xiaomi.payment.ui.fragment.query.PayWaitQueryFragment;

/**
 * The order and what pays it: its price, the balance and gift cards the payer chose (the balance
 * screen changes the choice). Pay checks the payer (password, text-message code, a phone to bind
 * as the server asks), then pays, or recharges the shortfall first and asks how it went. A paid
 * order shows the result screen; its end (1004) closes the payment as paid.
 */
public class PaymentOrderInfoFragment extends BaseProcessFragment implements PaymentOrderInfoContract.View {
    /**
     * Each child screen is started under one of these codes, and doFragmentResult tells its
     * results apart by them.
     */
    static final int REQUEST_PASSWORD = 1;
    static final int REQUEST_SMS = 2;
    static final int REQUEST_BIND = 3;
    static final int REQUEST_BALANCE = 4;
    static final int REQUEST_RECHARGE = 5;
    static final int REQUEST_QUERY = 6;
    static final int REQUEST_RESULT = 7;

    protected ProgressButton mPayButton;
    protected TextView mErrorText;
    private TextView mPriceText;
    private TextView mBalanceText;
    /**
     * Read once in handleArguments; it supplies the price, balance and card figures that are shown
     * and passed to the balance screen.
     */
    private RxCheckPaymentTask.Result mOrder;

    /**
     * Funds chosen to pay with. All start as chosen, and only a RESULT_OK from the balance screen
     * changes them.
     */
    private boolean mChooseGiftcard = true;
    private boolean mChoosePartnerGiftcard = true;
    private boolean mChooseBalance = true;
    /**
     * -1 means no discount gift card is chosen; any other value is an index into
     * mOrder.mDiscountGiftCards, as passed to the balance screen.
     */
    private int mDiscountGiftcardIndex = -1;

    @Override
    public IPresenter onCreatePresenter() {
        return new PaymentOrderInfoPresenter();
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mOrder = (RxCheckPaymentTask.Result) args.getSerializable("payment_check_order_result");
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_payment_order_info, container, false);
        mPriceText = (TextView) view.findViewById(R.id.order_price);
        mBalanceText = (TextView) view.findViewById(R.id.text_mibi_balance_value);
        mErrorText = (TextView) view.findViewById(R.id.error_info);
        mPayButton = (ProgressButton) view.findViewById(R.id.button_pay);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress started here is stopped by showError, goBindPhoneDialog,
                // goPaySuccess, showProcessExpired, or a result that falls through to the last
                // branch of doFragmentResult.
                mPayButton.startProgress();
                mErrorText.setVisibility(View.GONE);
                startPay();
            }
        });
        view.findViewById(R.id.balance_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBalanceInfo();
            }
        });
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(R.string.mibi_pay_title);
        showOrder();
    }

    protected void showOrder() {
        mPriceText.setText(getString(R.string.mibi_fee, Utils.getSimplePrice(mOrder.mOrderPrice)));
        // The shown balance is the presenter's total for the current choices, not mOrder.mBalance
        // alone; it is recomputed after creation and after the balance screen returns.
        long available = ((PaymentOrderInfoPresenter) getPresenter()).getTotalBalanceAvailable(
                mChooseGiftcard, mChoosePartnerGiftcard, mDiscountGiftcardIndex, mChooseBalance);
        mBalanceText.setText(getString(R.string.mibi_fee, Utils.getSimplePrice(available)));
    }

    /** Checks the payer, then pays (see payChecked). */
    protected void startPay() {
        ((PaymentOrderInfoPresenter) getPresenter()).startCheckAuth(mChooseGiftcard, mChoosePartnerGiftcard,
                mDiscountGiftcardIndex, mChooseBalance);
    }

    /** The payer is checked: pay. */
    protected void payChecked() {
        ((PaymentOrderInfoPresenter) getPresenter()).startPay(mChooseGiftcard, mChoosePartnerGiftcard,
                mDiscountGiftcardIndex, mChooseBalance);
    }

    /**
     * Passes the current choices and all the order's fund figures; the balance screen returns its
     * choices under the same keys, which doFragmentResult reads.
     */
    private void goBalanceInfo() {
        Bundle args = new Bundle();
        args.putBoolean("chooseGiftcard", mChooseGiftcard);
        args.putBoolean("choosePartnerGiftcard", mChoosePartnerGiftcard);
        args.putBoolean("chooseBalance", mChooseBalance);
        args.putLong("giftcardValue", mOrder.mGiftcardValue);
        args.putString("partnerGiftcardName", mOrder.mPartnerGiftcardName);
        args.putLong("partnerGiftcardValue", mOrder.mPartnerGiftcardValue);
        args.putLong("balance", mOrder.mBalance);
        args.putLong("price", mOrder.mOrderPrice);
        args.putSerializable("discountGiftcards", mOrder.mDiscountGiftCards);
        args.putInt("discountGiftcardIndex", mDiscountGiftcardIndex);
        startFragmentForResult(PaymentBalanceInfoFragment.class, args, REQUEST_BALANCE, null, null);
    }

    @Override
    public void goPasswordCheck() {
        startFragmentForResult(PaymentCheckPasswordFragment.class, null, REQUEST_PASSWORD, null, null);
    }

    @Override
    public void goSMSCodeCheck(Bundle args) {
        startFragmentForResult(PaymentVerifySMSCodeFragment.class, args, REQUEST_SMS, null, null);
    }

    @Override
    public void goBindPhoneDialog(Bundle args) {
        // The bind page is started on the activity through startActivityForResult with
        // REQUEST_BIND, and the pay button stops its progress while the user is on that page.
        MibiHybridUtils.startHybrid(args.getString("bindPhoneUrl"), getActivity(), REQUEST_BIND);
        mPayButton.stopProgress();
    }

    @Override
    public void showAccountFrozen() {
        showError(getString(R.string.mibi_frozen_text_pad));
        // Result code 9 marks a frozen account; when a child screen returns 9, doFragmentResult
        // shows it as an error.
        setResult(9);
    }

    @Override
    public void showProcessExpired() {
        mPayButton.stopProgress();
        showProcessErrorDialog();
    }

    @Override
    public void handleError(int errorCode, String errorMessage, Throwable e) {
        showError(errorMessage);
    }

    @Override
    public void handlePaymentError(int errorCode, String errorMessage, Bundle result) {
        showError(errorMessage);
        // Code 1001 is set with the server's result bundle, while the screen stays open showing
        // the error.
        setResult(1001, result);
    }

    private void showError(String message) {
        mPayButton.stopProgress();
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(message);
    }

    @Override
    public void goPaySuccess(Bundle result) {
        mPayButton.stopProgress();
        // The result screen's return of 1004 is what finishes this fragment, in doFragmentResult.
        startFragmentForResult(PayResultFragment.class, result, REQUEST_RESULT, null, null);
    }

    @Override
    public void goRechargeAndPay(Bundle args) {
        // The transit screen returns 1103 when a query should follow; doFragmentResult then opens
        // a query screen.
        startFragmentForResult(RechargeAndPayTransitFragment.class, args, REQUEST_RECHARGE, null, null);
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        // Without data the risk code is 0, so the two risk branches below are reached only when a
        // bundle came back.
        int riskCode = data == null ? 0 : data.getInt("payment_error");
        // A passed password or SMS check goes straight on to payment with the current choices.
        if ((requestCode == REQUEST_PASSWORD || requestCode == REQUEST_SMS) && resultCode == Activity.RESULT_OK) {
            payChecked();
        } else if ((requestCode == REQUEST_PASSWORD || requestCode == REQUEST_SMS) && resultCode == 1104
                && riskCode == 7001) {
            // Code 1104 with risk code 7001 asks for an SMS code next, using the returned bundle
            // as its arguments; with 1985, the password check follows instead.
            goSMSCodeCheck(data);
        } else if ((requestCode == REQUEST_PASSWORD || requestCode == REQUEST_SMS) && resultCode == 1104
                && riskCode == 1985) {
            goPasswordCheck();
        } else if (requestCode == REQUEST_BALANCE && resultCode == Activity.RESULT_OK) {
            // Missing keys read as false, and a missing index as -1 (no discount card); the order
            // is then redrawn with the new totals.
            mChooseGiftcard = data.getBoolean("chooseGiftcard");
            mChoosePartnerGiftcard = data.getBoolean("choosePartnerGiftcard");
            mChooseBalance = data.getBoolean("chooseBalance");
            mDiscountGiftcardIndex = data.getInt("discountGiftcardIndex", -1);
            showOrder();
        } else if (requestCode == REQUEST_RECHARGE && resultCode == 1103) {
            // Missing data is treated as an empty bundle, so payQueryQuick defaults to true and
            // the quick query screen is chosen.
            Bundle args = data == null ? new Bundle() : data;
            startFragmentForResult(args.getBoolean("payQueryQuick", true) ? PayQuickQueryFragment.class
                    : PayWaitQueryFragment.class, args, REQUEST_QUERY, null, null);
        } else if ((requestCode == REQUEST_QUERY || requestCode == REQUEST_RESULT) && resultCode == 1004) {
            // 1004 is passed on unchanged, not turned into RESULT_OK here, and the fragment
            // closes.
            setResult(resultCode, data);
            finish();
        } else if (resultCode == 9 || requestCode == REQUEST_QUERY || requestCode == REQUEST_RESULT
                || resultCode == 1005) {
            // This branch is reached for a frozen account (9), for 1005, or for any other query or
            // result return. For example, a query screen returning RESULT_CANCELED without
            // "payment_error_des" shows the common error summary. The fragment stays open with
            // that result set.
            String message = data == null ? null : data.getString("payment_error_des");
            showError(TextUtils.isEmpty(message) ? getString(R.string.mibi_error_common_summary) : message);
            setResult(resultCode, data);
        } else {
            // Any other result, such as a cancelled password check or balance screen, only stops
            // the pay button's progress.
            mPayButton.stopProgress();
        }
    }
}
