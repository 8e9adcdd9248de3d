package com.norlatix.common.base;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.norlatix.common.ui.animation.SlideAnimatorFactory;

/**
 * One step of a payment screen: started by another step for a result, in the same host activity
 * or in a new one of the class given; it ends with {@link #finish()}, or closes back to the step
 * that carries a flag with {@link #finish(String, boolean)}.
 */
public class StepFragment extends Fragment {
    /**
     * The argument keys under which a step keeps the flag it was started under and the request
     * code it answers.
     */
    static final String ARG_FLAG = "payment_step_flag";
    static final String ARG_REQUEST_CODE = "payment_step_request_code";
    /** The request code under which a host activity is started when no result is asked for. */
    private static final int NO_REQUEST = 0xFFFE;

    /** Makes the animators of a step's entering and leaving; the transaction's ids are the hints. */
    public interface IAnimatorFactory {
        Animator create(Activity activity, int transit, boolean enter, int animId);

        int getEnterResId();

        int getExitResId();

        int getPopEnterResId();

        int getPopExitResId();
    }

    /**
     * A step closed without setResult reports RESULT_CANCELED with no data.
     */
    private int mResultCode = Activity.RESULT_CANCELED;
    private Bundle mResultData;
    private IAnimatorFactory mAnimatorFactory;

    protected IAnimatorFactory onCreateAnimatorFactory() {
        return new SlideAnimatorFactory();
    }

    /**
     * The factory is made once, on first use; a subclass may give null, and then this step makes
     * no animator.
     */
    IAnimatorFactory getAnimatorFactory() {
        if (mAnimatorFactory == null) {
            mAnimatorFactory = onCreateAnimatorFactory();
        }
        return mAnimatorFactory;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        IAnimatorFactory factory = getAnimatorFactory();
        return factory == null ? null : factory.create(getActivity(), transit, enter, nextAnim);
    }

    int getRequestCode() {
        // A missing bundle or key gives -1, the same "no result asked for" as a request code below
        // 0.
        return getArguments() == null ? -1 : getArguments().getInt(ARG_REQUEST_CODE, -1);
    }

    String getFlag() {
        return getArguments() == null ? null : getArguments().getString(ARG_FLAG);
    }

    /** Whether this step carries the flag: it was started under it, or runs in that process. */
    boolean carries(String flag) {
        // A null flag is carried by no step. The process is matched through the "processId"
        // argument.
        return flag != null && (flag.equals(getFlag())
                || (getArguments() != null && flag.equals(getArguments().getString("processId"))));
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Bundle data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    /** Closes this step; its result goes to the step that started it. */
    public void finish() {
        // Once the step is detached from its activity this does nothing. The host must be a
        // StepActivity or the cast throws.
        StepActivity activity = (StepActivity) getActivity();
        if (activity != null) {
            activity.finishStep(this, mResultCode, mResultData);
        }
    }

    /** Closes every step of the flag's run, this one's process where the flag is its id. */
    public void finish(String flag) {
        finish(flag, true);
    }

    /**
     * Closes the steps above the first of the run of steps that carry the flag, and that one
     * too if deleteSelf; the step then on top gets this step's result.
     */
    public void finish(String flag, boolean deleteSelf) {
        StepActivity activity = (StepActivity) getActivity();
        if (activity != null) {
            // The last argument is the request code being answered: -1 here, whereas
            // onActivityResult passes the code it got back.
            activity.jumpBack(flag, deleteSelf, mResultCode, mResultData, activity.indexOf(this), -1);
        }
    }

    public void startFragment(Class<? extends StepFragment> fragmentClass, Bundle args) {
        // -1 asks for no result.
        startFragmentForResult(fragmentClass, args, -1, null, null);
    }

    public void startFragment(Class<? extends StepFragment> fragmentClass, Bundle args, String flag,
            Class<? extends StepActivity> hostClass) {
        startFragmentForResult(fragmentClass, args, -1, flag, hostClass);
    }

    /** Starts a step for a result in this activity. */
    public void startFragmentForResult(Class<? extends StepFragment> fragmentClass, Bundle args,
            int requestCode, String flag) {
        startFragmentForResult(fragmentClass, args, requestCode, flag, null);
    }

    /**
     * Starts a step for a result (none where requestCode is below 0): in this activity, or where
     * hostClass is given, as the first step of a new activity of that class.
     */
    public void startFragmentForResult(Class<? extends StepFragment> fragmentClass, Bundle args,
            int requestCode, String flag, Class<? extends StepActivity> hostClass) {
        // Only call this while attached: the activity is used below without a null check.
        StepActivity activity = (StepActivity) getActivity();
        if (hostClass == null) {
            activity.addStep(fragmentClass, args, requestCode, flag, true);
            return;
        }
        Intent intent = new Intent(activity, hostClass);
        intent.putExtra(StepActivity.EXTRA_FRAGMENT, fragmentClass.getName());
        // An empty bundle stands in for no arguments, so the new host always finds the extra.
        intent.putExtra(StepActivity.EXTRA_ARGUMENTS, args == null ? new Bundle() : args);
        intent.putExtra(StepActivity.EXTRA_FLAG, flag);
        // The calling step's own flag and process id go along as well as the new step's flag.
        intent.putExtra(StepActivity.EXTRA_CALLER_FLAG, getFlag());
        if (getArguments() != null) {
            intent.putExtra(StepActivity.EXTRA_CALLER_PROCESS, getArguments().getString("processId"));
        }
        activity.prepareHostIntent(intent);
        // A negative code would bring no activity result back at all, and a jump back from the new
        // activity would be lost. NO_REQUEST keeps the result coming, and onActivityResult turns
        // it back into -1.
        startActivityForResult(intent, requestCode < 0 ? NO_REQUEST : requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // NO_REQUEST becomes -1, so deliverResult drops the plain result.
        int code = requestCode == NO_REQUEST ? -1 : requestCode;
        JumpBackResultInfo info = data == null ? null
                : (JumpBackResultInfo) data.getParcelableExtra(StepActivity.EXTRA_JUMP_BACK);
        StepActivity activity = (StepActivity) getActivity();
        // A jump back from the closed activity carries on in this one, starting from this step, in
        // place of a plain result.
        if (info != null && activity != null) {
            activity.jumpBack(info.mFlag, info.mClose, info.mResultCode, info.mData,
                    activity.indexOf(this), code);
        } else {
            // a step's host hands on its step's result; another activity its extras
            deliverResult(code, resultCode, data == null ? null : data.hasExtra(StepActivity.EXTRA_RESULT)
                    ? data.getBundleExtra(StepActivity.EXTRA_RESULT) : data.getExtras());
        }
    }

    void deliverResult(int requestCode, int resultCode, Bundle data) {
        // Only a code of 0 or more was asked for; any other result is dropped.
        if (requestCode >= 0) {
            doFragmentResult(requestCode, resultCode, data);
        }
    }

    /** The result of a step that this one started for it. */
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** Back closes this step. */
    public void doBackPressed() {
        finish();
    }
}
