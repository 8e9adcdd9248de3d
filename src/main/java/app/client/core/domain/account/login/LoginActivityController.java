/*
 * Holds a fixed set of login states and switches between them. start notifies the listener and
 * enters the page state built by PageDrawableBase.Builder; each state then moves the flow on
 * through setState and the getters. setState stores the new state, calls its notifyResult at once,
 * and reports onReady when the state reached is the chat session or the login result.
 */
package app.client.core.domain.account.login;

import app.login.core.StatusCallback;
import app.login.core.TokenStore;

public class LoginActivityController implements LoginFlowHost {
    private final PageDrawableBase pageDrawable;
    private final LoginCheckFlow loginCheckFlow;
    private final LoginResult loginResult;
    private final ChatSession chatSession;
    private final LoginFlowListener listener;
    private FeatureHost currentState;

    public LoginActivityController(TokenStore account, String sessionId, StatusCallback callback,
            LoginFlowListener listener) {
        // LoginCheckFlow gets this controller as its host, so its success and failure move this
        // controller to the chat session or to the result state.
        this.loginCheckFlow = new LoginCheckFlow(account, this);
        this.pageDrawable = new PageDrawableBase.Builder().build(account, sessionId, this);
        this.chatSession = new ChatSession(account, callback);
        this.loginResult = new LoginResult(account, callback);
        this.listener = listener;
    }

    public void start() {
        this.listener.onStart();
        setState(this.pageDrawable);
    }

    @Override
    public void setState(FeatureHost host) {
        this.currentState = host;
        this.currentState.notifyResult();
        if (this.currentState == this.chatSession || this.currentState == this.loginResult) {
            this.listener.onReady();
        }
    }

    @Override
    public FeatureHost getStateA() {
        return null;
    }

    @Override
    public FeatureHost getStateB() {
        return this.loginCheckFlow;
    }

    @Override
    public ChatSession getStateC() {
        return this.chatSession;
    }

    @Override
    public LoginResult getResult() {
        return this.loginResult;
    }
}
