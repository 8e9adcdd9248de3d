package com.xiaomi.payment.pay.autoPay;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlatix.common.base.IPresenter;
import com.xiaomi.payment.pay.PaymentOrderInfoFragment;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.ui.adapter.PayListAdapter;
import com.xiaomi.payment.ui.item.PayListItem;

import java.util.ArrayList;

/**
 * Pays an order by the channel that its caller named, at once: the payer is checked, then the
 * order is paid, or its shortfall recharged by that channel. Where the channel is not offered,
 * the list of the offered ways is shown to choose from.
 */
public class AutoPayFragment extends PaymentOrderInfoFragment implements AutoPayContract.View {

    @Override
    public IPresenter onCreatePresenter() {
        return new AutoPayPresenter();
    }

    /**
     * Left empty, so this screen never shows the order's details.
     */
    @Override
    protected void showOrder() {
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        // Only on a first creation; a restored fragment must not start the payment a second time.
        if (savedInstanceState == null) {
            mPayButton.startProgress();
            ((AutoPayPresenter) getPresenter()).start();
        }
    }

    /**
     * The pay button checks the payer first; payChecked then does the payment itself.
     */
    @Override
    protected void startPay() {
        ((AutoPayPresenter) getPresenter()).startCheckAuth();
    }

    @Override
    protected void payChecked() {
        ((AutoPayPresenter) getPresenter()).startPay();
    }

    @Override
    public void goPayTypeList(Bundle args) {
        // Progress stops while the payer chooses; a click on a way starts it again.
        mPayButton.stopProgress();
        ListView list = (ListView) getView().findViewById(android.R.id.list);
        PayListAdapter adapter = new PayListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
        // "payListData" must hold an ArrayList of RechargeType, or this cast fails.
        adapter.updateData((ArrayList<RechargeType>) args.getSerializable("payListData"));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((AutoPayPresenter) getPresenter()).setPayTypeChosen(((PayListItem) view).getPayType());
                mPayButton.startProgress();
                startPay();
            }
        });
    }
}
