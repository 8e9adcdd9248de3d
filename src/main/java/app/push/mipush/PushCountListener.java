package app.push.mipush;

/** Hears when the count of unread push messages ({@link PushManager#getUnreadCount()}) changes. */
public interface PushCountListener {
    /**
     * No count is passed. Read it from PushManager.getUnreadCount().
     */
    void onMessageCountChanged();
}
