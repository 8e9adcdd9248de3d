/*
 * Receives the results of login-state and merge-state checks.
 */
package account.login;

public interface LoginCallback
{

    void onComplete(boolean success);

    void onDecide(boolean mergeAllowed);

    void onFailure();

}
