/*
 * Abstract base for one deduction, tied to a Session and a process id that must not be null.
 * Subclasses implement startDeduct and report through the listener set with setDeductListener.
 * callForFragment passes code to run on a fragment, requestQueryResult asks for a query, and
 * handleDeductError reports a failure. handleResult does nothing unless it is overridden.
 */
package com.xiaomi.payment.deduct.model;

import android.app.Fragment;
import android.os.Bundle;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Session;
import com.xiaomi.payment.deduct.contract.DoDeductContract;

import junit.framework.Assert;

/**
 * The base model of deducting.
 */
public abstract class DeductModel extends Model {

    public static interface IDeductListener {
        void callForFragment(DoDeductContract.Function<Fragment> func);
        void requestQueryResult(Bundle resultBundle);
        void handleDeductError(int errorCode, String errorDes);
    }

    private String mProcessId;
    /**
     * Null until setDeductListener is called, so getDeductListener may return null.
     */
    private IDeductListener mDeductListener;

    public DeductModel(Session session, String processId) {
        super(session);
        Assert.assertNotNull(processId);
        mProcessId = processId;
    }

    public IDeductListener getDeductListener() {
        return mDeductListener;
    }

    protected String getProcessId() {
        return mProcessId;
    }

    public void handleResult(int requestCode, int resultCode, Bundle extras) {
    }

    public abstract void startDeduct();

    public void setDeductListener(IDeductListener listener) {
        mDeductListener = listener;
    }
}
