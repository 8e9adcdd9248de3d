package app.main.common.visibility;

import app.account.visibility.VisibilityListener;

/** A visibility check's answer under the picker's names: confirmed is onSuccess, denied onFail. */
public interface VisibilityCallback extends VisibilityListener {
    void onSuccess();

    void onFail();

    /**
     * Implementers supply only onSuccess and onFail; the visibility events map onto them.
     */
    @Override
    default void onVisibilityConfirmed() {
        onSuccess();
    }

    @Override
    default void onVisibilityDenied() {
        onFail();
    }
}
