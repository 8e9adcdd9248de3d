package fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.delegate;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import app.view.autolog.ViewVisitor;

/**
 * Wraps delegates so that a click on the view is handed to the visitor, then to the view's own
 * delegate (or the default behaviour when it had none).
 */
public class AccessibilityDelegateWrapperFactoryImpl implements AccessibilityDelegateWrapperFactory {
    private final ViewVisitor visitor;

    public AccessibilityDelegateWrapperFactoryImpl(ViewVisitor visitor) {
        this.visitor = visitor;
    }

    @Override
    public View.AccessibilityDelegate wrap(final View.AccessibilityDelegate delegate) {
        return new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                // Only clicks reach the visitor, and it sees them before the view's own delegate
                // handles the event.
                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    visitor.visit(host);
                }
                if (delegate != null) {
                    delegate.sendAccessibilityEvent(host, eventType);
                } else {
                    // With no delegate, super keeps the view's default event sending; dropping it
                    // would silence the view's accessibility events.
                    super.sendAccessibilityEvent(host, eventType);
                }
            }
        };
    }
}
