package com.norlatix.common.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Hosts a stack of step fragments, each started by the one below it, for a result. The fragment
 * that the "fragment" extra names is the first (its arguments: "payment_fragment_arguments").
 * A step may close back to the fragment carrying a flag, across host activities
 * ({@link StepFragment#finish(String, boolean)}).
 */
public class StepActivity extends Activity {
    static final String EXTRA_FRAGMENT = "fragment";
    static final String EXTRA_ARGUMENTS = "payment_fragment_arguments";
    static final String EXTRA_FLAG = "payment_fragment_flag";
    static final String EXTRA_CALLER_FLAG = "payment_caller_flag";
    static final String EXTRA_CALLER_PROCESS = "payment_caller_process_id";
    static final String EXTRA_RESULT = "payment_result";
    static final String EXTRA_JUMP_BACK = "payment_jump_back";

    /**
     * Tags of the step fragments, bottom first; the fragment manager holds the fragments
     * themselves.
     */
    private ArrayList<String> mStack = new ArrayList<String>();
    /**
     * Only counts up, so a tag never names two fragments: after step_0 and step_1, even with
     * step_1 removed, the next is step_2.
     */
    private int mNextTag;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which makes saved fragments again; their onCreate may
        // already ask for what is set here, such as the session.
        doPreCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The stack comes back together with the fragments that super.onCreate restored under
            // the same tags.
            mStack = savedInstanceState.getStringArrayList("payment_step_stack");
            mNextTag = savedInstanceState.getInt("payment_step_next");
        }
        handleCreate(savedInstanceState);
        doCreate(savedInstanceState);
    }

    /** Runs after the first step is started. */
    protected void doCreate(Bundle savedInstanceState) {
    }

    protected void doPreCreate(Bundle savedInstanceState) {
    }

    /** Starts the fragment that the intent names, on a fresh start. */
    protected void handleCreate(Bundle savedInstanceState) {
        String name = getIntent().getStringExtra(EXTRA_FRAGMENT);
        // On recreation the saved fragments are already back; adding the first one again would
        // double it.
        if (savedInstanceState == null && name != null) {
            try {
                Class<? extends StepFragment> clazz = Class.forName(name).asSubclass(StepFragment.class);
                initFragment(clazz, getIntent().getBundleExtra(EXTRA_ARGUMENTS),
                        getIntent().getStringExtra(EXTRA_FLAG));
            } catch (ClassNotFoundException e) {
                // A class that is not a StepFragment throws ClassCastException from asSubclass
                // instead.
                throw new IllegalArgumentException("no fragment " + name, e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("payment_step_stack", mStack);
        outState.putInt("payment_step_next", mNextTag);
    }

    /** Puts what the next host activity needs into its intent. */
    protected void prepareHostIntent(Intent intent) {
    }

    /** Shows the first fragment of this activity. */
    public void initFragment(Class<? extends StepFragment> fragmentClass, Bundle args, String flag) {
        // Request code -1: the first step's result goes to this activity's caller, not to a
        // fragment.
        addStep(fragmentClass, args, -1, flag, false);
    }

    void addStep(Class<? extends StepFragment> fragmentClass, Bundle args, int requestCode,
            String flag, boolean animated) {
        StepFragment fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot make " + fragmentClass, e);
        }
        // Copied, so the caller's bundle does not get the flag and request code.
        Bundle realArgs = args == null ? new Bundle() : new Bundle(args);
        realArgs.putString(StepFragment.ARG_FLAG, flag);
        realArgs.putInt(StepFragment.ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(realArgs);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        StepFragment top = getTop();
        // The first step comes in without an animation.
        if (animated && top != null) {
            StepFragment.IAnimatorFactory factory = fragment.onCreateAnimatorFactory();
            if (factory != null) {
                transaction.setCustomAnimations(factory.getEnterResId(), factory.getExitResId());
            }
        }
        if (top != null) {
            // The step below is hidden, not removed, so it keeps its state until the top one
            // closes.
            transaction.hide(top);
        }
        String tag = "step_" + mNextTag++;
        mStack.add(tag);
        transaction.add(android.R.id.content, fragment, tag);
        // Allowing state loss lets steps be added after the state is saved; such a change may be
        // lost on recreation.
        transaction.commitAllowingStateLoss();
    }

    StepFragment getStep(int index) {
        // Null when no fragment is found under that tag.
        return (StepFragment) getFragmentManager().findFragmentByTag(mStack.get(index));
    }

    StepFragment getTop() {
        return mStack.isEmpty() ? null : getStep(mStack.size() - 1);
    }

    int indexOf(StepFragment fragment) {
        return mStack.indexOf(fragment.getTag());
    }

    /** Removes the fragments from index on, showing the one below. */
    private void removeFrom(int index, StepFragment.IAnimatorFactory factory) {
        // Removing from the bottom closes the whole activity instead.
        if (index <= 0) {
            finish();
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (factory != null) {
            transaction.setCustomAnimations(factory.getPopEnterResId(), factory.getPopExitResId());
        }
        while (mStack.size() > index) {
            // Removed from the top down; a tag whose fragment is gone is just dropped.
            Fragment removed = getFragmentManager().findFragmentByTag(mStack.remove(mStack.size() - 1));
            if (removed != null) {
                transaction.remove(removed);
            }
        }
        // The fragment at index - 1 is now the top.
        transaction.show(getStep(index - 1));
        transaction.commitAllowingStateLoss();
    }

    /** The fragment closes; its result goes to the one below, or to the caller of this activity. */
    void finishStep(StepFragment fragment, int resultCode, Bundle data) {
        int index = indexOf(fragment);
        // A fragment not on this stack, such as one already closed, is ignored, so finishing twice
        // does nothing more.
        if (index < 0) {
            return;
        }
        // The bottom step's result goes to whoever started this activity, inside the
        // payment_result extra.
        if (index == 0) {
            setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, data));
            finish();
            return;
        }
        // Looked up before removeFrom shrinks the stack.
        StepFragment below = getStep(index - 1);
        removeFrom(index, fragment.getAnimatorFactory());
        // Delivered after the removal, so the step below is already the top when it gets the
        // result.
        below.deliverResult(fragment.getRequestCode(), resultCode, data);
    }

    private boolean callerCarries(String flag) {
        // A match means the run of flagged fragments goes on in the caller.
        return flag != null && (flag.equals(getIntent().getStringExtra(EXTRA_CALLER_FLAG))
                || flag.equals(getIntent().getStringExtra(EXTRA_CALLER_PROCESS)));
    }

    /**
     * Closes back to the first fragment of the run of fragments that carry the flag, searched
     * from the fragment at {@code from} down, and that fragment too if deleteSelf. Where the run
     * goes on below this activity, or no fragment here carries the flag, this activity closes and
     * the caller goes on with the search.
     */
    void jumpBack(String flag, boolean deleteSelf, int resultCode, Bundle data, int from,
            int requestCode) {
        int i = from;
        // Finds the nearest fragment at or below from that carries the flag.
        while (i >= 0 && !getStep(i).carries(flag)) {
            i--;
        }
        if (i >= 0) {
            // Walks down to the bottom of that run: with steps 1 to 3 flagged and from at 4, i
            // ends at 1.
            while (i > 0 && getStep(i - 1).carries(flag)) {
                i--;
            }
        }
        // No match here, or the run reaches the bottom and the caller carries the flag too: the
        // caller goes on with the search using the returned info.
        if (i < 0 || (i == 0 && callerCarries(flag))) {
            JumpBackResultInfo info = new JumpBackResultInfo(resultCode, data, flag, deleteSelf);
            setResult(resultCode, new Intent().putExtra(EXTRA_JUMP_BACK, info));
            finish();
            return;
        }
        if (deleteSelf) {
            // The run starts at the bottom and is deleted, so the whole activity closes with the
            // result.
            if (i == 0) {
                setResult(resultCode, new Intent().putExtra(EXTRA_RESULT, data));
                finish();
                return;
            }
            StepFragment target = getStep(i - 1);
            // The target gets the request code with which it started the step at i.
            int code = getStep(i).getRequestCode();
            removeFrom(i, null);
            target.deliverResult(code, resultCode, data);
        } else {
            StepFragment target = getStep(i);
            // The target gets the code it started the step above with; when the target is the from
            // fragment itself, the code passed in is used.
            int code = i < from ? getStep(i + 1).getRequestCode() : requestCode;
            // Nothing to remove when the target is already the top.
            if (i + 1 < mStack.size()) {
                removeFrom(i + 1, null);
            }
            target.deliverResult(code, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        StepFragment top = getTop();
        if (top != null) {
            // The top step decides; only an empty stack falls back to the platform's back.
            top.doBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
