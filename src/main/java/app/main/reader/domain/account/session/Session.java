package app.main.reader.domain.account.session;

import app.login.core.AccountManager;

/** The user's stay in the app: whose it is, and whether a page of theirs is in front. */
public class Session {
    private static final Session instance = new Session();
    /**
     * volatile, so a change made on one thread is seen on others.
     */
    private volatile boolean active = false;

    public static Session getInstance() {
        return instance;
    }

    public String getUserId() {
        // Asked of the account store on each call; nothing is cached here.
        return AccountManager.getInstance().getUserId();
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
