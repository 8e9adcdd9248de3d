package com.norlatix.common.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norlatix.common.R;
import com.norlatix.common.data.MemoryStorage;
import com.norlatix.common.data.Session;
import com.norlatix.common.decorator.AutoSave;
import com.norlatix.common.utils.AutoSaveUtil;
import com.xiaomi.payment.entry.ContextEnterInterface;

/**
 * A payment screen: a step with its presenter, its tasks and its bar (title, an extra button).
 * Subclasses build their view in {@link #doInflateView} and start in {@link #doActivityCreated}.
 * A screen that is {@link AutoSave} keeps its marked fields in its saved state.
 */
public class BaseFragment extends StepFragment implements ContextEnterInterface {
    protected BaseActivity mActivity;
    /** The session of the host, as it was when this screen was made. */
    protected Session mSession;
    private IPresenter mPresenter;
    private TaskManager mTaskManager;
    private boolean mCanBack = true;
    private boolean mPaused = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a BaseActivity can host this screen; any other host fails this cast.
        mActivity = (BaseActivity) activity;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once; a session the host sets later does not reach this field, while getSession()
        // reads the host's current one.
        mSession = getSession();
        // Subclasses always get a bundle, empty when there are no arguments.
        handleArguments(getArguments() == null ? new Bundle() : getArguments());
        // Saved fields are put back after the arguments are read, so the restored values win.
        if (this instanceof AutoSave && savedInstanceState != null) {
            AutoSaveUtil.restore(this, savedInstanceState);
        }
        // Memory storage is read last, after the arguments and the restored fields.
        if (mSession != null) {
            handleMemoryStorage(mSession.getMemoryStorage());
        }
        // The presenter is made once the screen's own state is in place, and before doCreate, so
        // doCreate can use it.
        mPresenter = onCreatePresenter();
        if (mPresenter != null) {
            // The presenter gets the raw arguments, which may be null, unlike handleArguments.
            mPresenter.init(getActivity(), getSession(), getArguments(), savedInstanceState);
        }
        doCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doInflateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached only once the view exists, and only if this screen implements IView.
        if (mPresenter != null && this instanceof IView) {
            mPresenter.attach((IView) this);
        }
        doActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this instanceof AutoSave) {
            AutoSaveUtil.save(this, outState);
        }
        // Saved into the same bundle that init gets back when the screen is made again.
        if (mPresenter != null) {
            mPresenter.save(outState);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Starts true, so a screen that was never resumed counts as paused.
        mPaused = false;
        doResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
        mPaused = true;
        doPause();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Detached with the view; the presenter lives on until onDestroy without a view.
        if (mPresenter != null) {
            mPresenter.detach();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The task manager exists only if getTaskManager was called.
        if (mTaskManager != null) {
            mTaskManager.destroy();
        }
        if (mPresenter != null) {
            mPresenter.release();
        }
        doDestroy();
    }

    @Override
    public final void onDetach() {
        // The subclass's hook runs while the screen is still attached.
        doDetach();
        super.onDetach();
    }

    protected void handleArguments(Bundle args) {
    }

    /** What the steps before this one left in the session's memory, read after the arguments. */
    protected void handleMemoryStorage(MemoryStorage storage) {
    }

    /** Runs once the screen and its presenter are made, before its view. */
    public void doCreate(Bundle savedInstanceState) {
    }

    /**
     * Null means no presenter; every presenter call in this class is then skipped.
     */
    public IPresenter onCreatePresenter() {
        return null;
    }

    public IPresenter getPresenter() {
        return mPresenter;
    }

    /**
     * Null gives a screen with no view.
     */
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void doActivityCreated(Bundle savedInstanceState) {
    }

    public void doResume() {
    }

    public void doPause() {
    }

    public void doDestroy() {
    }

    public void doDetach() {
    }

    /** The result goes to the presenter too. */
    @Override
    public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.doFragmentResult(requestCode, resultCode, data);
        if (mPresenter != null) {
            mPresenter.handleResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void doBackPressed() {
        // With back turned off, the key does nothing on this screen.
        if (mCanBack) {
            super.doBackPressed();
        }
    }

    /** Starts an activity of an entry, in this screen's session; the result comes back here. */
    @Override
    public void enter(Intent intent, int requestCode) {
        ((BaseActivity) getActivity()).prepareHostIntent(intent);
        // A negative request code starts the activity without asking for a result.
        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }
    }

    /** Does what the back key does. */
    public void onBackPressed() {
        doBackPressed();
    }

    public boolean isPaused() {
        return mPaused;
    }

    public Session getSession() {
        // Reads the host's session now; with no host attached this throws.
        return ((BaseActivity) getActivity()).getSession();
    }

    public TaskManager getTaskManager() {
        // Made on first use, so screens that run no tasks have none to destroy.
        if (mTaskManager == null) {
            mTaskManager = new TaskManager();
        }
        return mTaskManager;
    }

    public void setTitle(int resId) {
        getActivity().setTitle(resId);
    }

    public void setTitle(String title) {
        getActivity().setTitle(title);
    }

    /** Whether the bar shows its back arrow. */
    public void setShowBack(boolean show) {
        // Hosts without an action bar skip this.
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(show);
        }
    }

    /** Names what the bar's back arrow does. */
    public void setBackButtonText(int resId) {
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            bar.setHomeActionContentDescription(resId);
        }
    }

    /** Whether back closes this screen. */
    public void setCanBack(boolean canBack) {
        mCanBack = canBack;
    }

    public void setShowActionBar(boolean show) {
        ActionBar bar = getActivity().getActionBar();
        if (bar != null) {
            if (show) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }

    /** Puts a button at the end of the bar: its icon, its description, what a click does. */
    public void setExtraButton(String description, int iconRes, View.OnClickListener listener) {
        ActionBar bar = getActivity().getActionBar();
        if (bar == null) {
            return;
        }
        // The bar's custom view is taken to be this button; any other custom view there fails the
        // cast.
        ImageButton button = (ImageButton) bar.getCustomView();
        if (button == null) {
            // Made once and reused; later calls only change its icon, description and listener.
            button = new ImageButton(bar.getThemedContext());
            button.setId(R.id.mibi_extra_button);
            bar.setCustomView(button, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }
        // Turned on each time, so the button shows even if custom views were off before.
        bar.setDisplayShowCustomEnabled(true);
        button.setImageResource(iconRes);
        button.setContentDescription(description);
        button.setOnClickListener(listener);
    }
}
