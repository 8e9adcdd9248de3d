package app.login.core;

/** Hears accounts sign in (in two halves), sign off and change their details. */
public interface AccountListener {
    /**
     * Every listener hears the top half before any listener hears the bottom half.
     */
    void onAccountLoginedTopHalf(Account2 account2);

    void onAccountLoginedBottomHalf(Account2 account2);

    void onAccountLogoff(Account2 account2);

    void onAccountDetailChanged(Account2 account2);
}
