package app.client.core.domain.account.login;

/** A state of a sign-in flow: entered, it does its step and moves its host to the next state. */
public interface FeatureHost {
    /**
     * Called when the state is entered. It sets the host's next state itself, or sets none and
     * waits.
     */
    void notifyResult();
}
