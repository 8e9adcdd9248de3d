/*
 * Base for fragments that are steps in one process, identified by a process id. The id is read
 * from the "processId" argument and copied into the arguments of each fragment started for a
 * result. It is also used to finish the process, either on request or after the user confirms the
 * expired-process dialog. One progress dialog is created lazily, reused by later show calls, and
 * released on dismiss.
 */
package com.norlatix.common.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;

import com.norlatix.common.R;
import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.StepActivity;
import com.norlatix.common.base.StepFragment;
import com.norlatix.common.component.SimpleDialogFragment;

import miuipub.app.ProgressDialog;

public abstract class BaseProcessFragment extends BaseFragment {
    protected String mProcessId;

    /**
     * Null while no dialog is held, which lets dismiss be called repeatedly and lets the next show
     * create a fresh dialog.
     */
    private ProgressDialog mProgressDialog;

    // Ends the whole process once the user confirms the expired-process dialog
    private DialogInterface.OnClickListener mOnClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(10000);
                    finish(mProcessId);
                }
            };

    protected void dismissProgressDialog() {
        if (mProgressDialog == null) {
            return;
        }

        mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    public void finishCurrentProcess(boolean deleteSelf) {
        finish(mProcessId, deleteSelf);
    }

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);

        mProcessId = args.getString("processId");
    }

    protected void showProcessErrorDialog() {
        // A paused fragment shows no dialog, so the expired notice is dropped rather than queued.
        if (isPaused()) {
            return;
        }

        SimpleDialogFragment dialogFragment =
                new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                        .setMessage(getString(R.string.mibi_process_expired))
                        .setCancelable(false)
                        .create();
        dialogFragment.setPositiveButton(android.R.string.ok, mOnClickListener);
        dialogFragment.show(getFragmentManager(), "process error");
    }

    protected void showProgressDialog(String message, boolean cancelable) {
        showProgressDialog(message, cancelable, null);
    }

    protected void showProgressDialog(String message, boolean cancelable,
            DialogInterface.OnCancelListener listener) {
        // A fragment that is not attached has no activity to build the dialog with.
        if (!isAdded()) {
            return;
        }

        // A reused dialog gets its message and cancelable flag overwritten on each call.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(cancelable);
        // The listener is only replaced on cancelable calls, so a non-cancelable call keeps any
        // earlier listener.
        if (cancelable) {
            mProgressDialog.setOnCancelListener(listener);
        }

        mProgressDialog.show();
    }

    @Override
    public void startFragmentForResult(Class<? extends StepFragment> fragmentClass, Bundle args,
            int requestCode, String animNameHint, Class<? extends StepActivity> hostClass) {
        Bundle realArgs = args;

        if (realArgs == null) {
            realArgs = new Bundle();
        }

        // This overwrites any processId already present, and it modifies the caller's bundle when
        // one is passed.
        realArgs.putString("processId", mProcessId);

        super.startFragmentForResult(fragmentClass, realArgs, requestCode, animNameHint, hostClass);
    }
}
