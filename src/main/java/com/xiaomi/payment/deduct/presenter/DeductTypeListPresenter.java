/*
 * onInit takes the process id from the arguments. On a fresh start it either loads the types at
 * once or first starts a process with StartProcessModel. loadTypes sends the process id and the
 * comma-joined channels that this device can use, then shows the parsed types. startDeduct opens
 * the sign-up for the channel of a chosen type, and handleResult routes the answers of the sign-up
 * and query screens.
 */
package com.xiaomi.payment.deduct.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.base.Presenter;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.deduct.DeductManager;
import com.xiaomi.payment.deduct.contract.DeductTypeListContract;
import com.xiaomi.payment.recharge.RechargeManager;
import com.xiaomi.payment.recharge.RechargeType;
import com.xiaomi.payment.task.rxjava.RxStartProcessTask;
import com.xiaomi.payment.ui.model.StartProcessModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Opens a deduct process (where the caller gave none), lists the deduct types the server offers
 * of this app's channels, and follows a chosen one: its sign-up (request 100), then, where that
 * asks for it, the query of its outcome (request 200), whose result closes the list.
 */
public class DeductTypeListPresenter extends Presenter<DeductTypeListContract.View>
        implements DeductTypeListContract.Presenter {
    /**
     * handleResult matches these codes, for answers from the sign-up and query screens.
     */
    static final int REQUEST_DEDUCT = 100;
    static final int REQUEST_QUERY = 200;

    /**
     * Null until it comes from the arguments or from a started process. startDeduct passes it on.
     */
    private String mProcessId;

    /**
     * Uses the raw ArrayList type as its result class. parseResultInSuccess fills it with
     * RechargeType items, matching each channel name through DeductManager.getDeduct.
     */
    private static class DeductTypeTask extends RxBasePaymentTask<ArrayList> {
        DeductTypeTask(Context context, Session session) {
            super(context, session, ArrayList.class);
        }

        @Override
        protected Connection getConnection(SortedParameter parameter) {
            return createConnection(MibiConstants.getUrl("p/deduct/types"), parameter, "processId", "channels");
        }

        @Override
        protected void parseResultInSuccess(JSONObject json, ArrayList result) throws PaymentException {
            try {
                result.addAll(RechargeManager.parseRechargeTypes(json.getJSONArray("deductTypes"),
                        DeductManager.get()::getDeduct));
            } catch (JSONException e) {
                throw new ResultException(e);
            }
        }
    }

    public DeductTypeListPresenter() {
        super(DeductTypeListContract.View.class);
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        mProcessId = getArguments().getString("processId");
        // A recreated screen loads nothing again.
        if (savedInstanceState != null) {
            return;
        }
        if (mProcessId != null) {
            loadTypes();
            return;
        }
        // Runs only when the caller gave no process id. Every failure, including a missing privacy
        // right, closes the list with its code.
        new StartProcessModel(getSession()).startProcess(new StartProcessModel.OnProcessStartListener() {
            @Override
            public void onSuccess(RxStartProcessTask.Result result) {
                mProcessId = result.mProcessId;
                loadTypes();
            }

            @Override
            public void onError(int errorCode, String errorMessage, Throwable e) {
                getView().returnResult(errorCode, errorMessage);
            }

            @Override
            public void onNoPrivacyRight(int desCode, String installParam) {
                // The install parameter is passed on as the error description.
                getView().returnResult(desCode, installParam);
            }
        });
    }

    private void loadTypes() {
        DeductTypeTask task = new DeductTypeTask(getContext(), getSession());
        task.setParams(new SortedParameter().add("processId", mProcessId)
                .add("channels", DeductManager.getChannels(getContext())));
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RxBaseErrorHandleTaskListener<ArrayList>(getContext()) {
                    @Override
                    protected void handleSuccess(ArrayList result) {
                        // The cast is unchecked, and it depends on the parser filling the list
                        // with RechargeType items only.
                        getView().showDeductList(getContext(), (ArrayList<RechargeType>) result);
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        getView().returnResult(errorCode, errorMessage);
                    }
                });
    }

    @Override
    public void startDeduct(RechargeType type) {
        Bundle args = new Bundle();
        args.putString("processId", mProcessId);
        // Only the first method's channel is used. A type with no methods throws
        // IndexOutOfBoundsException here.
        args.putString("deductChannel", type.mRechargeMethods.get(0).mChannel);
        getView().goDeduct(args);
    }

    @Override
    public String getProcessId() {
        return mProcessId;
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
        super.handleResult(requestCode, resultCode, data);
        // Null when the answer has no data.
        String desc = data == null ? null : data.getString("payment_error_des");
        // A sign-up answering 200 asks for a query. Its data must then contain "deductChannel",
        // because data is read without a null check.
        if (requestCode == REQUEST_DEDUCT && resultCode == 200) {
            getView().goQuery(data.getString("deductChannel"));
        } else if (requestCode == REQUEST_DEDUCT && resultCode == Activity.RESULT_CANCELED) {
            // the payer left the sign-up: back to the list
        } else if (requestCode == REQUEST_DEDUCT || requestCode == REQUEST_QUERY) {
            // Every other sign-up code, and every query answer, closes the list. For example, a
            // sign-up ending with 11 calls returnResult(11, desc).
            getView().returnResult(resultCode, desc);
        }
    }
}
