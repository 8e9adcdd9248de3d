/*
 * Shows the pay tool method's amounts in a grid. Once one is picked and confirmed, it hands that
 * amount to startPaytool from PaytoolTransitFragment, which runs the tool and handles its outcome.
 */
package com.xiaomi.payment.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.ui.adapter.DenominationGridAdatper;

/**
 * A recharge through an outside pay tool, for an amount the payer picks from the method's amounts
 * (or types, within its limits); the tool then pays it as PaytoolTransitFragment starts it.
 */
public class PaytoolFragment extends PaytoolTransitFragment {
    private DenominationGridAdatper mAdapter;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_recharge_denomination, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(mRechargeMethod.mTitle);
        GridView grid = (GridView) view.findViewById(R.id.denomination_grid);
        mAdapter = new DenominationGridAdatper(getActivity());
        mAdapter.setUnit(getString(R.string.mibi_unit));
        // The grid lists mMibiValues; the picked value is passed on as a mibi amount.
        mAdapter.updateData(mRechargeMethod.mMibiValues);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                mAdapter.setPositionSelected(position);
            }
        });
        view.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null while nothing is picked, so confirming without a pick does nothing.
                Long amount = mAdapter.getSelectedItem();
                if (amount != null) {
                    startPaytool(amount);
                }
            }
        });
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        // The base step starts the tool at once only when the arguments already carry
        // "payment_denomination_mibi" and no state is restored; otherwise the payer picks an
        // amount here.
        super.doActivityCreated(savedInstanceState);
        setTitle(mRechargeMethod.mTitle);
    }
}
