/*
 * Base presenter that binds to a view through its interface and tracks a lifecycle. init must run
 * first: it stores the application context, session and arguments, and on recreation it restores
 * the id and auto-saved fields. getView hands out a dynamic proxy rather than the real view. Calls
 * made through the proxy are queued, then replayed in order as soon as a view is attached, so a
 * presenter can drive its view while none is bound. Each lifecycle step is published to a
 * BehaviorSubject after the subclass hook runs, except DETACH and RELEASE, which are published
 * before it.
 */
package com.norlatix.common.base;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.data.Session;
import com.norlatix.common.data.Utils;
import com.norlatix.common.utils.AutoSaveUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import rx.subjects.BehaviorSubject;

public class Presenter<T extends IView> implements IPresenter {

    private T mView;
    private T mViewProxy;
    private Bundle mArguments;
    private Session mSession;
    private Context mContext;
    private String mId;

    public enum LifecycleEvent {
        INIT, // after onInit() was called
        ATTACH, // after onAttach() was called
        DETACH, // after onDetach() was called
        RELEASE // after onRelease() was called
    }

    /**
     * BehaviorSubject replays the latest event to each new subscriber, so late subscribers still
     * see the current lifecycle state.
     */
    private final BehaviorSubject<LifecycleEvent> lifecycleSubject = BehaviorSubject.create();

    private final Class<T> mViewInterface;
    private final PendingEventInvocationHandler mInvocationHandler;

    public Presenter(Class<T> viewInterface) {
        mId = UUID.randomUUID().toString();
        mViewInterface = viewInterface;
        mInvocationHandler = new PendingEventInvocationHandler();
    }

    /**
     * mContext is set only in init, so null here means init has not run yet.
     */
    private void checkInLifecycle() {
        if (mContext == null) {
            throw new IllegalStateException("Do not call this method before onInit");
        }
    }

    /**
     * Bind presenter with the view.
     */
    @Override
    public final void attach(IView view) {
        mView = (T) view;
        // Queued calls are replayed before onAttach, so the view is up to date when the subclass
        // hook runs.
        mInvocationHandler.applyPendingEvent();
        onAttach();
        lifecycleSubject.onNext(LifecycleEvent.ATTACH);
    }

    /**
     * Unbind presenter with the view.
     */
    @Override
    public final void detach() {
        lifecycleSubject.onNext(LifecycleEvent.DETACH);
        onDetach();
        // Once mView is null, later proxy calls are queued until the next attach.
        mView = null;
    }

    /**
     * get arguments
     */
    protected Bundle getArguments() {
        checkInLifecycle();
        return mArguments;
    }

    /**
     * get context
     */
    public Context getContext() {
        checkInLifecycle();
        return mContext;
    }

    /**
     * get session
     */
    public Session getSession() {
        checkInLifecycle();
        return mSession;
    }

    /**
     * get view of this presenter
     */
    protected T getView() {
        Utils.ensureOnMainThread();
        // The proxy is created once and reused, whether or not a view is attached.
        if (mViewProxy == null) {
            mViewProxy = (T) Proxy.newProxyInstance(mViewInterface.getClassLoader(),
                    new Class<?>[]{mViewInterface}, mInvocationHandler);
        }
        return mViewProxy;
    }

    @Override
    public void handleResult(int requestCode, int resultCode, Bundle data) {
    }

    /**
     * Initialize presenter.
     */
    @Override
    public final void init(Context context, Session session, Bundle arguments,
                           Bundle savedInstanceState) {
        // Only the application context is kept, so the presenter holds no reference to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
        mSession = session;
        mArguments = arguments;
        if (savedInstanceState != null) {
            // Restoring the saved id keeps the same identity across recreation; save writes it
            // under the same key.
            mId = savedInstanceState.getString("SAVE_ID");
            AutoSaveUtil.restore(this, savedInstanceState);
        }
        onInit(savedInstanceState);
        lifecycleSubject.onNext(LifecycleEvent.INIT);
    }

    /**
     * Release all resources about invoke presenter.
     */
    @Override
    public final void release() {
        lifecycleSubject.onNext(LifecycleEvent.RELEASE);
        onRelease();
        mView = null;
        // Dropping the queue means calls made before release are never replayed to a later view.
        mInvocationHandler.clear();
    }

    @Override
    public final void save(Bundle outState) {
        outState.putString("SAVE_ID", mId);
        AutoSaveUtil.save(this, outState);
        onSave(outState);
    }

    /**
     * Called when this presenter is bound
     */
    protected void onAttach() {
    }

    /**
     * Called when this presenter is unbound.
     */
    protected void onDetach() {
    }

    /**
     * Called by {@link #init(Context, Session, Bundle, Bundle)}.
     * Do initial jobs here.
     */
    protected void onInit(Bundle savedInstanceState) {
    }

    /**
     * Called by {@link #release()}.
     */
    protected void onRelease() {
    }

    /**
     * Called by {@link #save(Bundle)}
     */
    protected void onSave(Bundle outState) {
    }

    public void updateSession(Session session) {
        mSession = session;
    }

    private class PendingEventInvocationHandler implements InvocationHandler {

        private class ViewEvent {
            Method mMethod;
            Object[] mArgs;
        }

        /**
         * FIFO queue, so views receive calls in the order they were made.
         */
        private Queue<ViewEvent> mPendingViewEvents = new LinkedList<ViewEvent>();

        public void applyPendingEvent() {
            // With no view attached, events stay queued for the next attach.
            if (mView == null) {
                return;
            }
            while (!mPendingViewEvents.isEmpty()) {
                ViewEvent event = mPendingViewEvents.poll();
                Method method = event.mMethod;
                Object[] args = event.mArgs;
                try {
                    method.invoke(mView, args);
                } catch (Exception e) {
                    // The failed event has already been polled, so it is lost, while any later
                    // events stay in the queue.
                    throw new IllegalStateException(
                            "apply pending method invocation error when view attached", e);
                }
            }
        }

        public void clear() {
            mPendingViewEvents.clear();
        }

        /**
         * Each proxy call is enqueued and then drained at once if a view is attached, which
         * preserves call order; the proxy always returns null to its caller.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The queue has no locking, so every call must come from the main thread.
            Utils.ensureOnMainThread();
            ViewEvent event = new ViewEvent();
            event.mMethod = method;
            event.mArgs = args;
            mPendingViewEvents.offer(event);
            applyPendingEvent();
            return null;
        }

    }

}
