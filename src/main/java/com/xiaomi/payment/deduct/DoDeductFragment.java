/*
 * Shows a cancelable progress dialog while a deduction runs for the one channel named in the
 * arguments. The presenter does the work: doResume calls its checkNeedQuery each time, and it runs
 * code against this fragment through start. The page ends through returnResult, which stores the
 * error text in the result extras, hides the dialog and finishes. Cancelling the dialog ends the
 * page with RESULT_CANCELED.
 */
package com.xiaomi.payment.deduct;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.decorator.AutoSave;
import com.xiaomi.payment.deduct.contract.DoDeductContract;
import com.xiaomi.payment.deduct.presenter.DoDeductPresenter;
import com.xiaomi.payment.platform.R;

import junit.framework.Assert;

import miuipub.app.ProgressDialog;

public class DoDeductFragment extends BaseFragment
        implements AutoSave, DoDeductContract.View {
    /**
     * Channel of the current deduction.
     */
    @AutoSave.AutoSavable
    private String mChannelName;

    /**
     * Created on the first show and then reused, and it stays null if it was never shown, so the
     * hide path and doDestroy check for null.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Only the NORLATIX, ALIPAY and WXPAY channels have a message; any other channel name throws
     * IllegalStateException when the dialog is first built.
     */
    private String getDialogMessage() {
        if (DeductManager.CHANNELS.NORLATIX.getChannel()
                .equals(mChannelName)) {
            return getString(R.string.mibi_progress_deduct_creating,
                    getString(R.string.mibi_paytool_norlatix));
        } else if (DeductManager.CHANNELS.ALIPAY.getChannel()
                .equals(mChannelName)) {
            return getString(R.string.mibi_progress_deduct_creating,
                    getString(R.string.mibi_paytool_alipay));
        } else if (DeductManager.CHANNELS.WXPAY.getChannel()
                .equals(mChannelName)) {
            return getString(R.string.mibi_progress_deduct_creating,
                    getString(R.string.mibi_paytool_weixin));
        }
        throw new IllegalStateException("channelName is " + mChannelName);
    }

    private void showProgressDialog(boolean show) {
        if (show) {
            // The dialog needs getActivity() as its context, so showing is skipped while the
            // fragment is not added.
            if (!isAdded()) {
                return;
            }
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
                mProgressDialog.setMessage(getDialogMessage());
                // Touches outside the dialog are ignored, but it can still be cancelled, for
                // example with back, which runs the listener below.
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Passes no extras, and returnResult then creates an empty Bundle to hold
                        // the error text.
                        returnResult(Activity.RESULT_CANCELED, "cancelled by user", null);
                        finish();
                    }
                });
            }
            mProgressDialog.show();
        } else {
            if (mProgressDialog == null) {
                return;
            }
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setShowActionBar(false);
        // Shows the dialog once the activity exists, which also builds the channel message.
        showProgressDialog(true);
    }

    @Override
    public void doDestroy() {
        super.doDestroy();
        if (mProgressDialog != null) {
            // With the platform Dialog, cancel, unlike dismiss, also calls the OnCancelListener,
            // which reports RESULT_CANCELED.
            mProgressDialog.cancel();
        }
    }

    /**
     * The cast needs getPresenter to return the DoDeductPresenter from onCreatePresenter.
     */
    @Override
    public void doResume() {
        super.doResume();
        ((DoDeductPresenter) getPresenter()).checkNeedQuery();
    }

    @Override
    protected void handleArguments(Bundle arguments) {
        super.handleArguments(arguments);

        // DeductTypeListFragment.goDeduct passes its bundle as these arguments, and the assert
        // fails at once if the key is missing.
        mChannelName = arguments.getString("deductChannel");
        Assert.assertNotNull(mChannelName);
    }

    @Override
    public IPresenter onCreatePresenter() {
        return new DoDeductPresenter();
    }

    @Override
    public void returnResult(int result, String errorDes, Bundle extras) {
        // Null extras become an empty Bundle so that "payment_error_des" can always be set.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("payment_error_des", errorDes);
        setResult(result, extras);
        // Hides the dialog before finish.
        showProgressDialog(false);
        finish();
    }

    @Override
    public void start(DoDeductContract.Function<Fragment> func) {
        // Runs the presenter's function at once on this fragment, on the calling thread.
        func.call(this);
    }

}
