package app.client.core.domain.account.login;

/** Hears a sign-in flow start and come to its end (signed in or failed). */
public interface LoginFlowListener {
    void onStart();

    /**
     * Heard at the end whether the flow signed in or failed.
     */
    void onReady();
}
