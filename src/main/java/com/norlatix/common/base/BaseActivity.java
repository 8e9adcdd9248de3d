package com.norlatix.common.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norlatix.common.data.Session;
import com.xiaomi.payment.entry.ContextEnterInterface;

/**
 * A payment activity: its steps run in the session that the intent brings ("payment_session"),
 * which it hands on to the activities it starts.
 */
public class BaseActivity extends StepActivity implements ContextEnterInterface {
    /**
     * The same key is read from the intent, saved in the state and written into started intents.
     */
    static final String EXTRA_SESSION = "payment_session";

    private Session mSession;

    @Override
    protected void doPreCreate(Bundle savedInstanceState) {
        super.doPreCreate(savedInstanceState);
        // A recreated activity takes back the session it saved; a fresh one takes it from the
        // intent.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (state != null) {
            // Without this app's class loader the bundle may not find the session's classes when
            // it unparcels them.
            state.setClassLoader(getClassLoader());
            mSession = state.getParcelable(EXTRA_SESSION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_SESSION, mSession);
    }

    @Override
    protected void prepareHostIntent(Intent intent) {
        super.prepareHostIntent(intent);
        // only this app's own activities get the session
        String target = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        // An intent with neither a component nor a package has a null target and gets no session.
        if (getPackageName().equals(target)) {
            intent.putExtra(EXTRA_SESSION, mSession);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    /** Starts an activity of an entry, for a result where requestCode is 0 or more. */
    @Override
    public void enter(Intent intent, int requestCode) {
        // The session is put in before the start, so the started activity can read it from its
        // intent.
        prepareHostIntent(intent);
        startActivityForResult(intent, requestCode);
    }

    public boolean hasSession() {
        return mSession != null;
    }

    public Session getSession() {
        return mSession;
    }

    protected void setSession(Session session) {
        mSession = session;
    }
}
