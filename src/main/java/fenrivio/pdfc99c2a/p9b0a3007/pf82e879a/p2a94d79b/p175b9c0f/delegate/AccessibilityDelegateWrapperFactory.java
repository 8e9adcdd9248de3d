package fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.delegate;

import android.view.View;

/**
 * Wraps a view's accessibility delegate so that the auto log hears of the view's events.
 */
public interface AccessibilityDelegateWrapperFactory {
    /**
     * The given delegate may be null; the wrapper then keeps the default behaviour.
     */
    View.AccessibilityDelegate wrap(View.AccessibilityDelegate delegate);
}
