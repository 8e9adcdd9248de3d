/*
 * Callback pair telling a visibility check's caller: confirmed or denied.
 */
package app.account.visibility;

/**
 * 可见性检查回调。
 */
public interface VisibilityListener {
    void onVisibilityConfirmed();
    void onVisibilityDenied();
}
