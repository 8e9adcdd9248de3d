/*
 * Shows the deduct types in a list and hands the user's pick to the presenter. The presenter
 * supplies the rows through showDeductList and then answers through one of three callbacks.
 * goDeduct opens DoDeductFragment in a TranslucentActivity with request code 100. goQuery opens
 * DeductQueryFragment with request code 200. returnResult closes the page with a result code and
 * error text. Page start and end statistics are sent around resume and pause.
 */
package com.xiaomi.payment.deduct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.data.MistatisticUtils;
import com.norlatix.common.decorator.AutoSave;
import com.norlatix.common.ui.TranslucentActivity;
import com.xiaomi.payment.deduct.contract.DeductTypeListContract;
import com.xiaomi.payment.deduct.presenter.DeductTypeListPresenter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.ui.adapter.DeductListAdapter;
import com.xiaomi.payment.ui.fragment.query.DeductQueryFragment;
import com.xiaomi.payment.ui.item.PayListItem;

import java.util.ArrayList;

/**
 * Serves as the view of DeductTypeListContract, driven by the presenter that onCreatePresenter
 * creates.
 */
public class DeductTypeListFragment extends BaseFragment
        implements AutoSave, DeductTypeListContract.View {

    /**
     * Found by the platform id android.R.id.list in doInflateView, so showDeductList must not run
     * before the view is inflated.
     */
    private ListView mDeductTypeListView;

    /**
     * Built on the first showDeductList call and kept, so later calls only replace its data.
     */
    private DeductListAdapter mDeductListAdapter;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Does nothing while no adapter has been created.
            if (mDeductListAdapter == null) {
                return;
            }
            // The cast means every row view the adapter returns must be a PayListItem, or the
            // click throws ClassCastException.
            RechargeType type = ((PayListItem) view).getPayType();

            DeductTypeListContract.Presenter presenter = (DeductTypeListContract.Presenter) getPresenter();
            presenter.startDeduct(type);
        }
    };

    @Override
    public void doBackPressed() {
        super.doBackPressed();
        // Sends result code 202 to the caller after the base back handling has run.
        setResult(202);
        finish();
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        setShowActionBar(false);
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_deduct_list, container, false);

        mDeductTypeListView = (ListView) view.findViewById(android.R.id.list);
        return view;
    }

    @Override
    public void doPause() {
        super.doPause();
        // Uses the same page key as doResume so that the start and end events pair up.
        MistatisticUtils.uploadPageEnd(this, "DeductTypeList:");
    }

    @Override
    public void doResume() {
        super.doResume();
        MistatisticUtils.uploadPageStart(this, "DeductTypeList:");
    }

    @Override
    public void goDeduct(Bundle result) {
        // The bundle becomes DoDeductFragment's arguments, whose handleArguments asserts a
        // non-null "deductChannel" string, so the presenter must put that key in.
        startFragmentForResult(DoDeductFragment.class, result,
                100, null,
                TranslucentActivity.class);
    }

    @Override
    public void goQuery(String deductChannel) {
        Bundle result = new Bundle();
        // The query page gets the presenter's processId and the channel, and no host activity
        // class is given here, unlike in goDeduct.
        result.putString("processId",
                ((DeductTypeListContract.Presenter) getPresenter()).getProcessId());
        result.putString("deductChannel",
                deductChannel);
        startFragmentForResult(DeductQueryFragment.class, result,
                200, null);
    }

    @Override
    public IPresenter onCreatePresenter() {
        return new DeductTypeListPresenter();
    }

    @Override
    public void returnResult(int result, String errorDes) {
        Bundle data = new Bundle();
        // DoDeductFragment stores its error text under the same key "payment_error_des", so a
        // caller reads it the same way from either page.
        data.putString("payment_error_des", errorDes);
        setResult(result, data);
        finish();
    }

    @Override
    public void showDeductList(Context context, ArrayList<RechargeType> deductTypeList) {
        if (mDeductListAdapter == null) {
            mDeductListAdapter = new DeductListAdapter(context);
        }

        // The click listener is attached only here, so taps are handled only after the first list
        // has been shown.
        mDeductTypeListView.setAdapter(mDeductListAdapter);
        mDeductTypeListView.setOnItemClickListener(mOnItemClickListener);
        // Each call replaces the rows with the given list.
        mDeductListAdapter.updateData(deductTypeList);
    }
}
