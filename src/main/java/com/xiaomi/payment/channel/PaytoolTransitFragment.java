/*
 * Starts a pay tool recharge as soon as it is created, using the amount in its arguments, and
 * shows no screen of its own; it is the view that PaytoolPresenter drives. startPaytool calls the
 * presenter's requestPaytoolPermission and then dispatchPaytool. The presenter calls back: success
 * opens a quick recharge query, an error or a cancel sets the result and finishes, and start hands
 * this fragment to work that must launch from it. A query result that carries "status" ends the
 * recharge.
 */
package com.xiaomi.payment.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.channel.contract.PaytoolContract;
import com.xiaomi.payment.channel.presenter.PaytoolPresenter;
import com.xiaomi.payment.hybrid.MibiHybridActivity;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.PaytoolRechargeMethod;

/**
 * A recharge through an outside pay tool for an amount that is known already
 * ("payment_denomination_mibi"): it starts the tool at once and shows nothing of its own. A
 * recharge that went through is asked about (as a payment's, where the process pays an order);
 * a cancel or an error ends it.
 */
public class PaytoolTransitFragment extends BaseProcessFragment implements PaytoolContract.View {
    protected PaytoolRechargeMethod mRechargeMethod;
    /**
     * Whether the process pays an order; it stays false when there is no session.
     */
    protected boolean mIsPay;

    @Override
    public IPresenter onCreatePresenter() {
        return new PaytoolPresenter();
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mRechargeMethod = (PaytoolRechargeMethod) args.getSerializable("payment_recharge_method");
        if (mSession != null) {
            mIsPay = mSession.getMemoryStorage().getBoolean(mProcessId, "payment_is_pay");
        }
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        // Skipped when state is restored, so a recreated screen does not start the tool a second
        // time. When the arguments hold no amount, a subclass such as PaytoolFragment starts the
        // tool later.
        if (savedInstanceState == null && getArguments().containsKey("payment_denomination_mibi")) {
            startPaytool(getArguments().getLong("payment_denomination_mibi"));
        }
    }

    @Override
    public void doResume() {
        // Runs on each resume, including the return from the outside tool's app or page.
        super.doResume();
        ((PaytoolPresenter) getPresenter()).restorePaytoolResult();
    }

    protected void startPaytool(long amountInMibi) {
        PaytoolPresenter presenter = (PaytoolPresenter) getPresenter();
        presenter.requestPaytoolPermission();
        presenter.dispatchPaytool(amountInMibi);
    }

    @Override
    public void startChannelWebForResult(Bundle args, int requestCode) {
        Intent intent = new Intent(getActivity(), MibiHybridActivity.class);
        // The url goes in as the page's address, and all the other arguments are copied along as
        // extras; the request code is the one the caller chose.
        intent.putExtra(MibiHybridActivity.EXTRA_URL, args.getString("url"));
        intent.putExtras(args);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void showPaytoolSuccess(long chargedMibi) {
        Bundle bundle = new Bundle();
        bundle.putString("title", mRechargeMethod.mTitle);
        // Asks for a quick query, unlike the card, voucher and message screens.
        bundle.putBoolean("payQueryQuick", true);
        ChannelUtils.gotoQueryProgress(this, bundle, mIsPay);
    }

    @Override
    public void handleError(int errorCode, String errorMessage, Throwable error) {
        ChannelUtils.setErrorResult(this, errorCode, errorMessage);
        finish();
    }

    @Override
    public void handleCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void showProcessExpired() {
        showProcessErrorDialog();
    }

    @Override
    public void showWarn() {
        // Both limits are divided by 100 with integer division, so a minimum of 150 shows as 1 and
        // a maximum of 50000 shows as 500.
        Toast.makeText(getActivity(), getString(R.string.mibi_denomination_out_of_range,
                mRechargeMethod.mMinMibiValue / 100, mRechargeMethod.mMaxMibiValue / 100), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void start(PaytoolContract.Function<android.app.Fragment> function) {
        // Hands this fragment to the given work, such as the Alipay model's pay step, which needs
        // the fragment's activity.
        function.call(this);
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        // a recharge query's end ends the recharge
        if (requestCode == 0 && data != null && data.containsKey("status")) {
            setResult(resultCode, data);
            finish();
        }
    }
}
