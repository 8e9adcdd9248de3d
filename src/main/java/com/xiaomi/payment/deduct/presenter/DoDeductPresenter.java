/*
 * Runs one deduct payment step for a process. On init it reads the process id and channel from the
 * arguments, builds the matching channel model and starts the deduct only on a fresh start.
 * Activity results go to the model, and the model's listener turns its callbacks into view
 * actions: opening a fragment, returning an error, or returning code 200 to move on to the result
 * query. checkNeedQuery uses a per-process memory flag to send the flow to that query once.
 */
package com.xiaomi.payment.deduct.presenter;

import android.app.Fragment;
import android.os.Bundle;

import com.norlatix.common.base.Presenter;
import com.xiaomi.payment.deduct.DeductManager;
import com.xiaomi.payment.deduct.contract.DoDeductContract;
import com.xiaomi.payment.deduct.model.AlipayDeductModel;
import com.xiaomi.payment.deduct.model.DeductModel;
import com.xiaomi.payment.deduct.model.NorlatixDeductModel;
import com.xiaomi.payment.deduct.model.WxpayDeductModel;

public class DoDeductPresenter extends Presenter<DoDeductContract.View> implements DoDeductContract.Presenter {
    private DeductModel mDeductModel;
    private String mProcessId;
    private String mChannelName;

    public DoDeductPresenter() {
        super(DoDeductContract.View.class);
    }

    /**
     * Requires mProcessId and mChannelName to be set first. An unknown or null channel name
     * matches no branch and throws, so onInit fails.
     */
    private DeductModel createModel() {
        DeductModel model;
        if (DeductManager.CHANNELS.NORLATIX.getChannel().equals(mChannelName)) {
            model = new NorlatixDeductModel(getSession(), mProcessId);
        } else if (DeductManager.CHANNELS.ALIPAY.getChannel().equals(mChannelName)) {
            model = new AlipayDeductModel(getSession(), mProcessId);
        } else if (DeductManager.CHANNELS.WXPAY.getChannel().equals(mChannelName)) {
            model = new WxpayDeductModel(getSession(), mProcessId);
        } else {
            throw new IllegalStateException("mChannelName:" + mChannelName);
        }
        model.setDeductListener(new DeductListener());
        return model;
    }

    public void checkNeedQuery() {
        if (getSession().getMemoryStorage().getBoolean(mProcessId, "deductStart", false)) {
            // A deduct was started earlier in this process; hand over to the result query
            Bundle result = new Bundle();
            result.putString("deductChannel", DeductManager.CHANNELS.ALIPAY.getChannel());
            getView().returnResult(200, "go deduct query", result);
            // Removing the flag after reporting makes a second call do nothing until the flag is
            // stored again.
            getSession().getMemoryStorage().remove(mProcessId, "deductStart");
        }
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
        super.handleResult(requestCode, resultCode, data);
        // Relies on onInit having already created the model.
        mDeductModel.handleResult(requestCode, resultCode, data);
    }

    @Override
    protected void onInit(Bundle savedState) {
        super.onInit(savedState);
        mProcessId = getArguments().getString("processId");
        mChannelName = getArguments().getString("deductChannel");
        mDeductModel = createModel();
        // A null savedState means first creation. On restore the deduct is not started again, and
        // the rebuilt model only receives results.
        if (savedState == null) {
            mDeductModel.startDeduct();
        }
    }

    private class DeductListener implements DeductModel.IDeductListener {

        @Override
        public void callForFragment(DoDeductContract.Function<Fragment> function) {
            getView().start(function);
        }

        @Override
        public void handleDeductError(int errorCode, String errorDesc) {
            getView().returnResult(errorCode, errorDesc, null);
        }

        @Override
        public void requestQueryResult(Bundle params) {
            // Uses the same 200 code and message as checkNeedQuery, so the caller handles both as
            // a hand-off to the query.
            getView().returnResult(200, "go deduct query", params);
        }
    }
}
