/*
 * Shows the order price and a list of pay types, and hides the balance and the pay button of the
 * shared order layout. Tapping a type starts that type's first method for the whole price in a
 * translucent activity. If that screen returns 1103, the wait-query screen opens; if the query
 * returns 1004, the result goes to the caller and the fragment finishes. Any other result that
 * carries an error description shows that description and passes the result on, and the screen
 * stays open.
 */
package com.xiaomi.payment.pay.noAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norlatix.common.data.Utils;
import com.norlatix.common.ui.TranslucentActivity;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.Recharge;
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.recharge.RechargeMethod;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.task.rxjava.RxStartNoAccountPaymentTask;
import com.xiaomi.payment.ui.adapter.PayListAdapter;
import com.xiaomi.payment.ui.fragment.query.PayWaitQueryFragment;
import com.xiaomi.payment.ui.item.PayListItem;

/**
 * An order paid without an account: its price and the ways to pay it; the chosen way's channel
 * pays the whole price, then the server is asked how the payment went (its end closes the
 * payment as the query says).
 */
public class NoAccountPaymentOrderFragment extends BaseProcessFragment {
    /**
     * These request codes tell doFragmentResult whether the channel screen or the query screen has
     * returned.
     */
    static final int REQUEST_CHANNEL = 0;
    static final int REQUEST_QUERY = 1;

    /**
     * This is taken from the arguments as pay_type_result; doInflateView reads its types without a
     * null check, so the arguments must carry it.
     */
    protected RxStartNoAccountPaymentTask.Result mPayTypes;
    /**
     * The price is shown on screen, passed to the channel as the denomination, and stored as the
     * process's price.
     */
    protected long mPrice;
    private TextView mErrorText;

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mPayTypes = (RxStartNoAccountPaymentTask.Result) args.getSerializable("pay_type_result");
        mPrice = args.getLong("price");
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_payment_order_info, container, false);
        ((TextView) view.findViewById(R.id.order_price)).setText(getString(R.string.mibi_fee, Utils.getSimplePrice(mPrice)));
        view.findViewById(R.id.balance_info).setVisibility(View.GONE);
        view.findViewById(R.id.button_pay).setVisibility(View.GONE);
        mErrorText = (TextView) view.findViewById(R.id.error_info);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        PayListAdapter adapter = new PayListAdapter(getActivity());
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
        adapter.updateData(mPayTypes.mRechargeTypes);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                payBy(((PayListItem) item).getPayType());
            }
        });
        return view;
    }

    /** Pays the whole price by the type's channel. */
    protected void payBy(RechargeType type) {
        // Only the first method is used; get(0) throws on a type with no methods, though the types
        // read by RechargeManager.parseRechargeType always hold at least one.
        RechargeMethod method = type.mRechargeMethods.get(0);
        Recharge recharge = RechargeManager.get().getRecharge(method.mChannel);
        // Both values are stored under the process id before the channel screen starts.
        mSession.getMemoryStorage().put(mProcessId, "payment_is_pay", true);
        mSession.getMemoryStorage().put(mProcessId, "price", mPrice);
        Bundle args = new Bundle();
        args.putSerializable("payment_recharge_method", method);
        args.putLong("payment_denomination_mibi", mPrice);
        startFragmentForResult(recharge.getEntryFragment(true), args, REQUEST_CHANNEL, null, TranslucentActivity.class);
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        // For example, a channel that returns 1103 opens the query with the channel's data as its
        // arguments, and a query that returns 1004 ends this screen with that result.
        if (requestCode == REQUEST_CHANNEL && resultCode == 1103) {
            startFragmentForResult(PayWaitQueryFragment.class, data, REQUEST_QUERY, null, null);
        } else if (requestCode == REQUEST_QUERY && resultCode == 1004) {
            setResult(resultCode, data);
            finish();
        } else if (data != null && data.getString("payment_error_des") != null) {
            mErrorText.setVisibility(View.VISIBLE);
            mErrorText.setText(data.getString("payment_error_des"));
            setResult(resultCode, data);
        }
    }
}
