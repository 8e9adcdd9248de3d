package app.login.core.sync;

import app.client.core.domain.account.login.LoginFlowListener;

/** A login flow's listener for a flow that nobody watches. */
public class EmptyCallback implements LoginFlowListener {
    /**
     * Both events are ignored; the flow runs the same with or without a listener.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onReady() {
    }
}
