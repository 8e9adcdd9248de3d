/*
 * Screen for a message-based order that shows the goods price in mibi and the money price, and on
 * confirm hands the order to MessageOrderPresenter through the contract. The presenter reports
 * back through handleProgress, handleSuccess, handleError and startMSGFragmentForResult. On
 * success, the mibi price is saved in session memory under the process id, and the fragment leaves
 * for either the pay query or the recharge query, chosen by mIsPay. On error, progress is stopped
 * and an error result is set through ChannelUtils.
 */
package com.xiaomi.payment.channel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.PhoneDialogActivity;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.channel.presenter.MessageOrderPresenter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.RechargeMethod;
import com.xiaomi.payment.ui.contract.MessageOrderContract;

public class MessageOrderFragment extends BaseProcessFragment implements MessageOrderContract.View {
    private Long mGoodsPriceInMibi;
    private Long mGoodsPriceInMoney;
    private TextView mDenom;
    private TextView mGoodsInfo;
    private String mTitle;
    private ProgressButton mButtonConfirm;
    /**
     * Starts empty, but handleArguments may replace it with null. Confirm clicks do nothing while
     * it is null or empty.
     */
    private String mChargeOrderId = "";

    private boolean mIsPay;
    private RechargeMethod mRechargeMethod;
    private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(mChargeOrderId)) {
                ((MessageOrderPresenter) getPresenter()).dispatchMSGOrder(getActivity(), MessageOrderFragment.this);
            }
        }
    };
    /**
     * The value is stored under "rechargeValue" for this process before leaving. The bundle itself
     * carries only the title and payQueryQuick set to false.
     */
    private void gotoQueryProgress(long rechargeValue) {
        getSession().getMemoryStorage().put(mProcessId, "rechargeValue", rechargeValue);
        Bundle bundle = new Bundle();
        bundle.putString("title", mTitle);
        bundle.putBoolean("payQueryQuick", false);
        ChannelUtils.gotoQueryProgress(this, bundle, mIsPay);
    }
    @Override
    public void doActivityCreated(Bundle bundle) {
        super.doActivityCreated(bundle);
        setTitle(this.mTitle);
        setBackButtonText(R.string.mibi_btn_prev);
        // Both prices are unboxed here, so handleArguments must have filled them first. A missing
        // key makes Bundle.getLong return 0, which still unboxes without a null failure.
        mGoodsInfo.setText(getResources().getString(R.string.mibi_msg_telecom_order_goods, Utils.getSimplePrice(mGoodsPriceInMibi.longValue())));
        mDenom.setText(getResources().getString(R.string.mibi_msg_telecom_order_denom, Utils.getSimplePrice(mGoodsPriceInMoney.longValue())));
        mButtonConfirm.setOnClickListener(this.mConfirmClickListener);
    }

    @Override
    public View doInflateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.mibi_msg_order_info, viewGroup, false);
        mGoodsInfo = (TextView) inflate.findViewById(R.id.goods_info);
        mDenom = (TextView) inflate.findViewById(R.id.denom);
        mButtonConfirm = (ProgressButton) inflate.findViewById(R.id.button_confirm);
        return inflate;
    }

    @Override
    protected void handleArguments(Bundle bundle) {
        super.handleArguments(bundle);
        // If no recharge method was passed, mTitle stays null and the title is set to null.
        this.mRechargeMethod = (RechargeMethod) bundle.getSerializable("payment_recharge_method");
        RechargeMethod rechargeMethod = this.mRechargeMethod;
        if (rechargeMethod != null) {
            this.mTitle = rechargeMethod.mTitle;
        }
        mChargeOrderId = bundle.getString("chargeOrderId");
        mGoodsPriceInMoney = bundle.getLong("payment_denomination_money");
        mGoodsPriceInMibi = bundle.getLong("payment_denomination_mibi");
        // mIsPay stays false unless there is both a process id and a session, and false sends
        // success to the recharge query screen.
        if (!TextUtils.isEmpty(this.mProcessId)) {
            if (mSession != null) {
                mIsPay = mSession.getMemoryStorage().getBoolean(mProcessId, "payment_is_pay");
            }
        }
    }

    @Override
    public void handleError(int i, String str, Throwable th) {
        // Progress is stopped first so the button and the back action are restored before the
        // toast and error result.
        handleProgress(0, false);
        ChannelUtils.setErrorResult(this, i, str);
    }

    @Override
    public void handleProgress(int i, boolean z) {
        // While busy, the progress dialog cannot be cancelled, the button spins and back is
        // blocked; passing false undoes all three. The int argument is not used.
        if (z) {
            showProgressDialog(getString(R.string.mibi_progress_msg_creating), false);
            mButtonConfirm.startProgress();
            setCanBack(false);
            return;
        }
        dismissProgressDialog();
        mButtonConfirm.stopProgress();
        setCanBack(true);
    }

    @Override
    public void handleSuccess() {
        handleProgress(0, false);
        // The mibi price, not the money price, is what gets recorded as the recharge value.
        gotoQueryProgress(this.mGoodsPriceInMibi.longValue());
    }

    @Override
    public IPresenter onCreatePresenter() {
        return new MessageOrderPresenter();
    }

    @Override
    public void startMSGFragmentForResult(Bundle bundle) {
        // Uses request code 1000 and always hosts the SMS code screen in the phone dialog
        // activity, with no pad check.
        startFragmentForResult(TyUnicomSMSCodeFragment.class, bundle, 1000, null, PhoneDialogActivity.class);
    }
}
