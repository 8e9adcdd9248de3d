package app.push.mipush;

/** A page that shows the push messages: it hears from {@link PushManager} when new ones came. */
public interface PushPage {
    /**
     * Called when new messages came; the page itself decides whether to reload.
     */
    void reloadIfNeeded();
}
