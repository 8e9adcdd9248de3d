/*
 * Sets up the recharge screen in two server steps: doActivityCreated opens a process, and only
 * when that succeeds is the id stored in mProcessId and loadTypes called. loadTypes asks for the
 * recharge types for that id and for the channels RechargeManager reports, then fills the grid's
 * adapter. A failure in either step, including a missing privacy consent, hides the progress text
 * and shows a message instead. A tap on a grid cell opens the entry fragment of that type's
 * channel, and doFragmentResult passes its result code on to this screen's caller.
 */
package com.xiaomi.payment.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.recharge.Recharge;
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.recharge.RechargeMethod;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.task.rxjava.RxRechargeTypeTask;
import com.xiaomi.payment.task.rxjava.RxStartProcessTask;
import com.xiaomi.payment.ui.RechargeMethodEntryActivity;
import com.xiaomi.payment.ui.adapter.RechargeGridAdapter;
import com.xiaomi.payment.ui.item.RechargeGridItem;
import com.xiaomi.payment.ui.model.RechargeTypeModel;
import com.xiaomi.payment.ui.model.StartProcessModel;

/**
 * The wallet's recharge: it opens a recharge process and shows the ways to recharge that the
 * server offers of this app's channels; the chosen way's channel runs in its own host under the
 * flag "FLAG_RECHARGE". A recharge that went through (1000) closes it with RESULT_OK.
 */
public class RechargeTypeFragment extends BaseProcessFragment {
    /**
     * Request code given to the channel's entry fragment; doFragmentResult only acts on results
     * that carry it.
     */
    static final int REQUEST_RECHARGE = 0;

    private RechargeGridAdapter mAdapter;
    private TextView mProgressText;
    private TextView mErrorText;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_recharge_types, container, false);
        // The progress summary stays visible until loadTypes succeeds or showError hides it.
        mProgressText = (TextView) view.findViewById(R.id.progress_summary);
        mErrorText = (TextView) view.findViewById(R.id.progress_error);
        GridView grid = (GridView) view.findViewById(R.id.recharge_grid);
        mAdapter = new RechargeGridAdapter(getActivity());
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // Relies on every cell view the adapter returns being a RechargeGridItem; any
                // other view type would throw a ClassCastException here.
                startRecharge(((RechargeGridItem) item).getRechargeType());
            }
        });
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(R.string.mibi_recharge);
        // loadTypes sends mProcessId, so it is only started from onSuccess, after the server has
        // returned a process id.
        new StartProcessModel(mSession).startProcess(new StartProcessModel.OnProcessStartListener() {
            @Override
            public void onSuccess(RxStartProcessTask.Result result) {
                mProcessId = result.mProcessId;
                loadTypes();
            }

            @Override
            public void onError(int errorCode, String errorMessage, Throwable e) {
                showError(errorMessage);
            }

            @Override
            public void onNoPrivacyRight(int desCode, String installParam) {
                // The description code and install parameter are not shown; the user sees only the
                // fixed privacy warning text.
                showError(getString(R.string.mibi_privacy_warning_message));
            }
        });
    }

    private void loadTypes() {
        // The server gets the new process id and the channels that RechargeManager reports for
        // this activity.
        SortedParameter parameter = new SortedParameter().add("processId", mProcessId)
                .add("channels", RechargeManager.getChannels(getActivity()));
        new RechargeTypeModel(mSession).getRechargeType(parameter, new RechargeTypeModel.OnRechargeTypeListener() {
            @Override
            public void onError(int errorCode, String description, Throwable throwable) {
                showError(description);
            }

            @Override
            public void onSuccess(RxRechargeTypeTask.Result result) {
                mProgressText.setVisibility(View.GONE);
                // Hands the server's list to the grid and hides the progress text; the error text
                // stays as it was.
                mAdapter.updateData(result.mRechargeTypes);
            }
        });
    }

    private void showError(String message) {
        // Hides the progress text and shows the message, but leaves the grid as it is.
        mProgressText.setVisibility(View.GONE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(message);
    }

    private void startRecharge(RechargeType type) {
        // Uses only the type's first method, so the type must hold at least one; its channel
        // chooses the Recharge whose entry fragment is opened.
        RechargeMethod method = type.mRechargeMethods.get(0);
        Recharge recharge = RechargeManager.get().getRecharge(method.mChannel);
        Bundle args = new Bundle();
        args.putSerializable("payment_recharge_method", method);
        args.putString("channel", method.mChannel);
        args.putString("currencyUnit", type.mCurrencyUnit);
        // The channel's fragment runs inside RechargeMethodEntryActivity under "FLAG_RECHARGE",
        // and its result comes back through doFragmentResult with REQUEST_RECHARGE.
        startFragmentForResult(recharge.getEntryFragment(false), args, REQUEST_RECHARGE, "FLAG_RECHARGE",
                RechargeMethodEntryActivity.class);
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        // For example, a result code of 1000 becomes RESULT_OK and closes this screen. Any other
        // code, such as RESULT_CANCELED, is copied to this screen's result and the screen stays
        // open so another type can be chosen.
        if (requestCode == REQUEST_RECHARGE && resultCode == 1000) {
            setResult(Activity.RESULT_OK, data);
            finish();
        } else if (requestCode == REQUEST_RECHARGE) {
            setResult(resultCode, data);
        }
    }
}
