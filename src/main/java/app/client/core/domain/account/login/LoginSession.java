/*
 * Owns one instance of each login state, all with this session as their host, and moves between
 * them through setState, starting from PendingItem. setState records the state and runs its
 * notifyResult at once, so a state's move to the next one happens inside the earlier call. onReady
 * is reported when the chat session or the result state is reached. A key string set through
 * setKey is kept here for states to read back with getKey.
 */
package app.client.core.domain.account.login;

import app.login.core.StatusCallback;
import app.login.core.SyncContext;

public class LoginSession implements LoadCallback {
    private String key;
    private FeatureHost currentState;

    /**
     * Every state is built once in the constructor and reused, so a state entered twice keeps its
     * earlier fields, such as a LoginResult message.
     */
    private final PendingItem pendingItem;
    private final StateA stateA;
    private final LoginCheckFlow loginCheckFlow;
    private final SingletonHolder singletonHolder;
    private final DownloadServiceApi downloadServiceApi;
    private final AccountLoginListener accountLoginListener;
    private final PageObject pageObject;
    private final LoginResult loginResult;
    private final ChatSession chatSession;
    private final LoginFlowListener listener;

    public LoginSession(SyncContext syncContext, StatusCallback callback, LoginFlowListener listener) {
        // The key starts empty and stays so until a state calls setKey.
        this.key = "";
        this.pendingItem = new PendingItem(syncContext, this);
        this.stateA = new StateA(syncContext, this);
        this.loginCheckFlow = new LoginCheckFlow(syncContext, this);
        this.singletonHolder = new SingletonHolder(this);
        this.chatSession = new ChatSession(syncContext, callback);
        this.downloadServiceApi = new DownloadServiceApi(syncContext, this);
        this.loginResult = new LoginResult(syncContext, callback);
        // AccountLoginListener gets this session as its LoadCallback and uses getStateG for
        // success and getResult for failure.
        this.accountLoginListener = new AccountLoginListener(this);
        this.pageObject = new PageObject(this);
        this.listener = listener;
    }

    public void start() {
        this.listener.onStart();
        setState(this.pendingItem);
    }

    @Override
    public void setKey(String key) {
        this.key = key;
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
        return this.stateA;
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
    public FeatureHost getStateD() {
        return this.singletonHolder;
    }

    @Override
    public LoginResult getResult() {
        return this.loginResult;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public FeatureHost getStateE() {
        return this.downloadServiceApi;
    }

    @Override
    public FeatureHost getStateF() {
        return this.accountLoginListener;
    }

    @Override
    public FeatureHost getStateG() {
        return this.pageObject;
    }

}
