package app.client.core.domain.account.login;

/**
 * The host of the system account's sign-in states ({@link LoginSession}): besides the common ones,
 * the states that find the system's account (D), fetch its token (E), add one (F) and reload it
 * (G), and the key of the account that the flow signs in.
 */
public interface LoadCallback extends LoginFlowHost {
    /**
     * Set before state E, the token fetch, which the key is read for.
     */
    void setKey(String key);

    String getKey();

    FeatureHost getStateD();

    FeatureHost getStateE();

    FeatureHost getStateF();

    FeatureHost getStateG();
}
