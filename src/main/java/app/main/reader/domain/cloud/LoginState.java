package app.main.reader.domain.cloud;

import app.login.core.AccountManager;

/** Whether the user is signed in: a guest or a signed-in user, as the account store says now. */
public class LoginState {
    private static final LoginState instance = new LoginState();

    public static class Guest {
    }

    public static class SignedIn {
    }

    public static LoginState getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        // Asked of the account store on each call, so it always reflects the current sign-in.
        return AccountManager.getInstance().isLoggedIn();
    }

    /** Asks the user to sign in (the ways to, in a chooser); {@code showUi} as the callers pass it. */
    public void requestLogin(boolean showUi) {
        AccountManager.getInstance().login(null);
    }

    public Object getState() {
        // A new object on each call, so callers must compare by type with instanceof, not by
        // identity.
        return AccountManager.getInstance().isLogin() ? new SignedIn() : new Guest();
    }
}
