/*
 * Callback contract with a single no-argument method, onFinished, that returns nothing.
 */
package app.login.core;

public interface FeatureHost {
    void onFinished();
}
