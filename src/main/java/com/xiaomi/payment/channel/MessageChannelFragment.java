/*
 * Lets the payer pick an amount from the message recharge method's list, then orders that amount.
 * The picked amount is matched to the method's entry to get its payId and charge fee, and these go
 * to the server. For the UMMSGPAY channel a channel model does the order itself, and its success
 * goes straight to the recharge query. Other channels run a message pay task whose answer opens
 * MessageOrderFragment. A result from the order screen (REQUEST_ORDER) or with request code 0 is
 * passed up and ends this screen.
 */
package com.xiaomi.payment.channel;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.channel.model.IGetMSGInfoListener;
import com.xiaomi.payment.channel.model.UmMSGChannelModel;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.MsgPayRechargeMethod;
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.task.rxjava.RxMessagePayTask;
import com.xiaomi.payment.task.rxjava.RxWoUnicomMSGPayTask;
import com.xiaomi.payment.ui.adapter.DenominationGridAdatper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A recharge that the carrier charges by text message: the payer picks an amount of the
 * method's; the server makes the carrier's order, which the order screen sends (or, for umpay,
 * its SDK at once). A recharge that went through is then asked about.
 */
public class MessageChannelFragment extends BaseProcessFragment {
    /**
     * Request code for MessageOrderFragment; doFragmentResult ends this screen when a result with
     * it comes back.
     */
    static final int REQUEST_ORDER = 1;

    private MsgPayRechargeMethod mRechargeMethod;
    /**
     * Whether the process pays an order, read from the session's memory storage; gotoQuery hands
     * it to ChannelUtils.gotoQueryProgress.
     */
    private boolean mIsPay;
    private DenominationGridAdatper mAdapter;
    private TextView mErrorText;

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mRechargeMethod = (MsgPayRechargeMethod) args.getSerializable("payment_recharge_method");
        // With no session the flag stays false.
        mIsPay = mSession != null && mSession.getMemoryStorage().getBoolean(mProcessId, "payment_is_pay");
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_recharge_denomination, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(mRechargeMethod.mTitle);
        mErrorText = (TextView) view.findViewById(R.id.error_info);
        GridView grid = (GridView) view.findViewById(R.id.denomination_grid);
        mAdapter = new DenominationGridAdatper(getActivity());
        mAdapter.setUnit(getString(R.string.mibi_unit));
        // The grid shows mDenominationMibiList; order() looks the picked value up in mInfos
        // through info() to get its payId and charge fee.
        mAdapter.updateData(mRechargeMethod.mDenominationMibiList);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // A tap only marks the amount; nothing is ordered until the confirm button is
                // pressed.
                mAdapter.setPositionSelected(position);
            }
        });
        view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null while no amount is picked, so a confirm without a pick does nothing.
                Long amount = mAdapter.getSelectedItem();
                if (amount != null) {
                    order(amount);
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

    /**
     * Returns the first entry of mInfos whose mibi amount equals the picked one, or null when none
     * does; with entries for 500 and 1000, picking 1000 returns the second.
     */
    private MsgPayRechargeMethod.MessagePayDominationInfo info(long mibi) {
        for (MsgPayRechargeMethod.MessagePayDominationInfo info : mRechargeMethod.mInfos) {
            if (info.mMibiAmount == mibi) {
                return info;
            }
        }
        return null;
    }

    private void order(final long mibi) {
        final MsgPayRechargeMethod.MessagePayDominationInfo info = info(mibi);
        // Built before the request so the success handler can add the server's order fields to
        // this same bundle and pass it whole to MessageOrderFragment.
        final Bundle args = new Bundle();
        args.putSerializable("payment_recharge_method", mRechargeMethod);
        args.putString("channel", mRechargeMethod.mChannel);
        args.putString("payId", info.mPayId);
        args.putLong("payment_denomination_mibi", mibi);
        args.putLong("payment_denomination_money", info.mChargeFee);
        // The request carries the process id, the channel, the payId and the charge fee.
        com.norlatix.common.data.SortedParameter params = new com.norlatix.common.data.SortedParameter()
                .add("processId", mProcessId).add("channel", mRechargeMethod.mChannel)
                .add("payId", info.mPayId).add("chargeFee", info.mChargeFee);
        // For UMMSGPAY the channel model takes the activity and does the order itself. Its success
        // goes straight to the recharge query with no order screen, and the return keeps the task
        // path below from running.
        if (RechargeManager.CHANNELS.UMMSGPAY.getChannel().equals(mRechargeMethod.mChannel)) {
            new UmMSGChannelModel(mSession).getMSGInfo(params, getActivity(), new IGetMSGInfoListener() {
                @Override
                public void onError(int errorCode, String errorMessage, Throwable error) {
                    showError(errorMessage);
                }

                @Override
                public void onSuccess(Bundle result) {
                    gotoQuery(mibi);
                }

                @Override
                public void onProgress(int progress, boolean cancelable) {
                }
            });
            return;
        }
        // WOUNICOMMSGPAY gets its own task subclass; any other channel gets the base task, which
        // reads a plain Result.
        RxMessagePayTask<? extends RxMessagePayTask.Result> task =
                RechargeManager.CHANNELS.WOUNICOMMSGPAY.getChannel().equals(mRechargeMethod.mChannel)
                        ? new RxWoUnicomMSGPayTask(getActivity(), mSession)
                        : new RxMessagePayTask<RxMessagePayTask.Result>(getActivity(), mSession, RxMessagePayTask.Result.class);
        task.setParams(params);
        // The task runs on an io thread and its answer is delivered on the main thread, where the
        // listener changes views and starts a fragment.
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RxBaseErrorHandleTaskListener<RxMessagePayTask.Result>(getActivity()) {
                    @Override
                    protected void handleSuccess(RxMessagePayTask.Result result) {
                        args.putString("chargeOrderId", result.mChargeOrderId);
                        // optString gives an empty string when the order JSON lacks "content" or
                        // "number".
                        args.putString("message_content", result.mOrderInfoJson.optString("content"));
                        args.putString("sender_number", result.mOrderInfoJson.optString("number"));
                        // A result is passed whole to the order screen only when its type is
                        // Parcelable.
                        if (result instanceof Parcelable) {
                            args.putParcelable("payment_msg_pay_content", (Parcelable) result);
                        }
                        startFragmentForResult(MessageOrderFragment.class, args, REQUEST_ORDER, null, null);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        showError(errorMessage);
                    }
                });
    }

    /**
     * An empty or null message hides the error line; any other text shows it.
     */
    private void showError(String message) {
        mErrorText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        mErrorText.setText(message);
    }

    private void gotoQuery(long mibi) {
        // The picked amount is kept under "rechargeValue" for this process before the query
        // starts.
        mSession.getMemoryStorage().put(mProcessId, "rechargeValue", mibi);
        Bundle bundle = new Bundle();
        bundle.putString("title", mRechargeMethod.mTitle);
        // Not a quick query here; the pay tool screen asks for a quick one.
        bundle.putBoolean("payQueryQuick", false);
        ChannelUtils.gotoQueryProgress(this, bundle, mIsPay);
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        // Request code 0 ends this screen too; in both cases the result code and data are passed
        // up unchanged.
        if (requestCode == REQUEST_ORDER || requestCode == 0) {
            setResult(resultCode, data);
            finish();
        }
    }
}
