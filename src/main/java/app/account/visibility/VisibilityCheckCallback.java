/*
 * Extends VisibilityListener with the unsupported and no-account outcomes of a check.
 */
package app.account.visibility;

public interface VisibilityCheckCallback extends VisibilityListener {
    void onVisibilityUnsupported();

    void onNoAccount();
}
