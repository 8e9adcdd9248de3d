/*
 * Runs a transit step with no visible action bar. On first creation it opens the recharge entry
 * screen for the chosen recharge type and uploads a pay-type analytics event. When the child
 * returns, it relays the result and finishes. handleArguments supplies the chosen type, and
 * handleMemoryStorage supplies the price that AutoPayPresenter stored under the same process id.
 */
package com.xiaomi.payment.pay;

import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.base.TaskListener;
import com.norlatix.common.data.MemoryStorage;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.ui.TranslucentActivity;
import com.norlatix.common.ui.fragment.BaseProcessFragment;
import com.xiaomi.payment.recharge.Recharge;
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.recharge.RechargeMethod;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.task.UploadAnalyticsTask;
import com.xiaomi.payment.ui.RechargeMethodEntryActivity;

public class RechargeAndPayTransitFragment extends BaseProcessFragment {
    private RechargeType mTypeChosen;
    private long mPrice;

    private void startPay() {
        RechargeType type = mTypeChosen;
        // Only the first recharge method of the chosen type is used, and its channel selects the
        // Recharge implementation.
        RechargeMethod rechargeMethod = type.mRechargeMethods.get(0);
        Recharge payType = RechargeManager.get().getRecharge(rechargeMethod.mChannel);

        // The fragment's own argument bundle is extended and passed on, so the child receives the
        // original arguments plus these keys.
        Bundle args = getArguments();
        args.putString("processId", mProcessId);
        args.putSerializable("payment_recharge_method", rechargeMethod);
        args.putSerializable("payment_class", payType.getEntryFragment(true));
        // If the denomination step can be skipped, the stored price goes straight to the entry
        // fragment in a translucent host. Otherwise the currency unit is passed and the method
        // entry activity hosts it.
        if (payType.canSkipDenomChosen()) {
            args.putLong("payment_denomination_mibi", mPrice);
            startRechargeFragment(args, null, TranslucentActivity.class);
        } else {
            args.putString("currencyUnit", type.mCurrencyUnit);
            startRechargeFragment(args, null, RechargeMethodEntryActivity.class);
        }
        
        SortedParameter parameter = new SortedParameter();
        parameter.add("eventType", "choosePayType");
        parameter.add("payType", mTypeChosen.mType);

        UploadAnalyticsTask uploadAnalyticsTask = new UploadAnalyticsTask(getActivity(), mSession);
        uploadAnalyticsTask.setParams(parameter);
        // With a null listener the upload's outcome is not observed here.
        getTaskManager().addAndStartTask(uploadAnalyticsTask, (TaskListener) null);
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setShowActionBar(false);
        // Skipped after recreation, so restoring state does not launch the recharge screen or log
        // the event a second time.
        if (savedInstanceState == null) {
            startPay();
        }
    }

    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);

        // startRechargeFragment always uses request code 0, so results from that launch are
        // forwarded whatever their result code. The fragment finishes in every case.
        if (requestCode == 0 
                || resultCode == 0
                || resultCode == 1005) {
            setResult(resultCode, data);
        }
        finish();
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);

        mTypeChosen = (RechargeType) args.getSerializable("pay_type_chosen");
    }

    @Override
    protected void handleMemoryStorage(MemoryStorage storage) {
        super.handleMemoryStorage(storage);
        if(!TextUtils.isEmpty(mProcessId)){ // 如果processId是空，则取同样是空的mPrice是没有意义的
            // Reads the value AutoPayPresenter.doRechargeAndPay stores under the same process id
            // and the "price" key. Without a process id, mPrice stays 0.
            mPrice = storage.getLong(mProcessId, "price");
        }
    }
    
    protected void startRechargeFragment(Bundle args, String tag,
            Class<? extends BaseActivity> activityClass){
        Class clazz = (Class) args
                .getSerializable("payment_class");// 获取充值fragment的class

        // If the recharge type supplied a null entry class, nothing is launched.
        if (clazz != null) {
            startFragmentForResult(clazz, args, 0, tag, activityClass);
        }
        
    }
}
