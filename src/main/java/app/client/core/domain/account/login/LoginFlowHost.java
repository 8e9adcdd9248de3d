package app.client.core.domain.account.login;

/**
 * Host that login states call to switch to another state or to fetch one.
 */
public interface LoginFlowHost {
    void setState(FeatureHost featureHost);

    FeatureHost getStateA();

    FeatureHost getStateB();

    ChatSession getStateC();

    LoginResult getResult();
}
