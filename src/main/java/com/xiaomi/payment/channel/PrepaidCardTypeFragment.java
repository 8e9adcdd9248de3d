/*
 * Lets the payer pick a prepaid card's carrier and worth, type the card's number and password, and
 * hands a valid pair to PrepaidCardChannelPresenter. choose writes each pick into the fragment's
 * arguments: the carrier name, and the worth as both the mibi and the money amount. The presenter
 * is then set up again from those arguments. confirm checks the lengths against the carrier's
 * allowed pairs before starting the card. On success the worth is stored as "rechargeValue" and
 * the recharge query opens, and a result with code 0 ends this screen.
 */
package com.xiaomi.payment.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.norlatix.common.base.IPresenter;
import com.norlatix.common.component.ProgressButton;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.channel.presenter.PrepaidCardChannelPresenter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.PrepaidCardRechargeMethod;
import com.xiaomi.payment.ui.adapter.CarrierGridAdapter;
import com.xiaomi.payment.ui.adapter.DenominationGridAdatper;
import com.xiaomi.payment.ui.contract.PrepaidCardChannelContract;

/**
 * A recharge by a prepaid card: the carrier (the default one first) and the card's worth, then
 * its number and password, of a length the carrier takes. The server charges the card later, so
 * the recharge is then asked about.
 */
public class PrepaidCardTypeFragment extends BaseProcessFragment implements PrepaidCardChannelContract.View {
    private PrepaidCardRechargeMethod mRechargeMethod;
    /**
     * The carrier whose worth list and length rules apply now; choose keeps it current.
     */
    private PrepaidCardRechargeMethod.CarrierInfo mCarrier;
    private boolean mIsPay;
    private EditText mNumEdit;
    private EditText mPasswordEdit;
    private TextView mErrorText;
    private ProgressButton mConfirmButton;
    private DenominationGridAdatper mDenominationAdapter;

    @Override
    public IPresenter onCreatePresenter() {
        return new PrepaidCardChannelPresenter();
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mRechargeMethod = (PrepaidCardRechargeMethod) args.getSerializable("payment_recharge_method");
        mIsPay = mSession != null && mSession.getMemoryStorage().getBoolean(mProcessId, "payment_is_pay");
        // Starts with the first carrier, then the loop moves to each default carrier in turn
        // without stopping, so the last default wins: with A, B (default) and C (default), it is
        // C.
        mCarrier = mRechargeMethod.mCarrierInfos.get(0);
        for (PrepaidCardRechargeMethod.CarrierInfo carrier : mRechargeMethod.mCarrierInfos) {
            if (carrier.mIsDefault) {
                mCarrier = carrier;
            }
        }
        // The carrier's first worth is picked up front, or 0 when the carrier lists none.
        choose(mCarrier, mCarrier.mMoneyValues.isEmpty() ? 0 : mCarrier.mMoneyValues.get(0));
    }

    /** The card's carrier and worth go into the arguments that the presenter reads. */
    private void choose(PrepaidCardRechargeMethod.CarrierInfo carrier, long denomination) {
        mCarrier = carrier;
        getArguments().putString("carrier", carrier.mName);
        getArguments().putLong("payment_denomination_mibi", denomination);
        // The same number goes in as both the mibi and the money amount.
        getArguments().putLong("payment_denomination_money", denomination);
        // When there is no presenter yet, only the arguments are written; otherwise the presenter
        // is set up again from them.
        if (getPresenter() != null) {
            getPresenter().init(getActivity(), getSession(), getArguments(), null);
        }
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_recharge_card, container, false);
        mNumEdit = (EditText) view.findViewById(R.id.edit_card_num);
        mPasswordEdit = (EditText) view.findViewById(R.id.edit_card_password);
        mErrorText = (TextView) view.findViewById(R.id.error_info);
        final CarrierGridAdapter carriers = new CarrierGridAdapter(getActivity());
        GridView carrierGrid = (GridView) view.findViewById(R.id.carrier_grid);
        carrierGrid.setAdapter(carriers);
        carriers.updateData(mRechargeMethod.mCarrierInfos);
        // Marks the carrier chosen in handleArguments.
        carriers.setItemSelected(mCarrier);
        mDenominationAdapter = new DenominationGridAdatper(getActivity());
        mDenominationAdapter.setUnit(getString(R.string.mibi_unit));
        final GridView denominationGrid = (GridView) view.findViewById(R.id.denomination_grid);
        denominationGrid.setAdapter(mDenominationAdapter);
        mDenominationAdapter.updateData(mCarrier.mMoneyValues);
        // The first worth is shown as picked, matching what choose set.
        mDenominationAdapter.setPositionSelected(0);
        carrierGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                carriers.setPositionSelected(position);
                PrepaidCardRechargeMethod.CarrierInfo carrier = carriers.getSelectedItem();
                // Switching carrier swaps in that carrier's worth list and falls back to its first
                // value, or to 0 when the list is empty.
                mDenominationAdapter.updateData(carrier.mMoneyValues);
                mDenominationAdapter.setPositionSelected(0);
                choose(carrier, carrier.mMoneyValues.isEmpty() ? 0 : carrier.mMoneyValues.get(0));
            }
        });
        denominationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                mDenominationAdapter.setPositionSelected(position);
                // When no amount comes back, the earlier worth stays in the arguments.
                Long amount = mDenominationAdapter.getSelectedItem();
                if (amount != null) {
                    choose(mCarrier, amount);
                }
            }
        });
        mConfirmButton = (ProgressButton) view.findViewById(R.id.button_confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        return view;
    }

    private void confirm() {
        String num = mNumEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString().trim();
        // The number and password lengths must match one pair together: with pairs 17/18 and
        // 15/19, a 17-character number with a 19-character password fails. Both are trimmed first.
        for (PrepaidCardRechargeMethod.CardPwdLen length : mCarrier.mCardPwdLens) {
            if (num.length() == length.mCardLen && password.length() == length.mPwdLen) {
                ((PrepaidCardChannelPresenter) getPresenter()).startPrepaidCard(num, password);
                return;
            }
        }
        // Reached when no pair matched, including when the carrier lists none; the error is shown
        // under the fields.
        handleError(0, getString(R.string.mibi_card_format_error), null);
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(mRechargeMethod.mTitle);
    }

    @Override
    public void handleError(int errorCode, String errorMessage, Throwable error) {
        // Stops the button's progress before the message is shown.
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
        // The worth the presenter reports is stored as "rechargeValue" for the process before the
        // query starts.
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
        // Only request code 0 ends this screen; its result code and data are passed up.
        if (requestCode == 0) {
            setResult(resultCode, data);
            finish();
        }
    }
}
