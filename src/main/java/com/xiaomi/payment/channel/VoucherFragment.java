/*
 * Reuses the card layout with the carrier grid and password field hidden, so the payer types only
 * a voucher code. The code's length is checked against the method's limits, and a valid code goes
 * to VoucherChannelPresenter. The presenter calls back with progress, an error or success. Success
 * stores the reported worth as "rechargeValue" and opens the recharge query, and a result with
 * request code 0 is passed up and ends this screen.
 */
package com.xiaomi.payment.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.channel.presenter.VoucherChannelPresenter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.VoucherPayRechargeMethod;
import com.xiaomi.payment.ui.contract.VoucherContract;

/**
 * A recharge by a voucher's code, of the length the method takes; the voucher's worth is then
 * asked about as a recharge's.
 */
public class VoucherFragment extends BaseProcessFragment implements VoucherContract.View {
    private VoucherPayRechargeMethod mRechargeMethod;
    /**
     * Whether the process pays an order; false when there is no session.
     */
    private boolean mIsPay;
    private EditText mCodeEdit;
    private TextView mErrorText;
    private ProgressButton mConfirmButton;

    @Override
    public IPresenter onCreatePresenter() {
        return new VoucherChannelPresenter();
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mRechargeMethod = (VoucherPayRechargeMethod) args.getSerializable("payment_recharge_method");
        mIsPay = mSession != null && mSession.getMemoryStorage().getBoolean(mProcessId, "payment_is_pay");
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_recharge_card, container, false);
        // The card layout's carrier grid and password field are not used here.
        view.findViewById(R.id.carrier_grid).setVisibility(View.GONE);
        view.findViewById(R.id.edit_card_password).setVisibility(View.GONE);
        mCodeEdit = (EditText) view.findViewById(R.id.edit_card_num);
        mErrorText = (TextView) view.findViewById(R.id.error_info);
        mConfirmButton = (ProgressButton) view.findViewById(R.id.button_confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mCodeEdit.getText().toString().trim();
                // Both limits are inclusive: with 10 and 16, codes of 10 or 16 characters go on,
                // while 9 or 17 show the format error. The code is trimmed first.
                if (code.length() < mRechargeMethod.mMinLen || code.length() > mRechargeMethod.mMaxLen) {
                    handleError(0, getString(R.string.mibi_card_format_error), null);
                } else {
                    ((VoucherChannelPresenter) getPresenter()).startVoucher(code);
                }
            }
        });
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(mRechargeMethod.mTitle);
    }

    @Override
    public void handleError(int errorCode, String errorMessage, Throwable error) {
        // The button's progress is stopped before the message shows.
        handleProgress(0, false);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(errorMessage);
    }

    @Override
    public void handleProgress(int progress, boolean show) {
        if (show) {
            mConfirmButton.startProgress();
        } else {
            mConfirmButton.stopProgress();
        }
    }

    @Override
    public void handleSuccess(long denominationMibi) {
        handleProgress(0, false);
        // The worth the presenter reports is kept as "rechargeValue" for this process before the
        // query opens.
        mSession.getMemoryStorage().put(mProcessId, "rechargeValue", denominationMibi);
        Bundle bundle = new Bundle();
        bundle.putString("title", mRechargeMethod.mTitle);
        // Not a quick query.
        bundle.putBoolean("payQueryQuick", false);
        ChannelUtils.gotoQueryProgress(this, bundle, mIsPay);
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        // Only request code 0 ends this screen; the result code and data go up unchanged.
        if (requestCode == 0) {
            setResult(resultCode, data);
            finish();
        }
    }
}
