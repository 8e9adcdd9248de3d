/*
 * Callback that receives one loaded batch of message items and whether more remain.
 */
package app.push.mipush;

public interface MessageBatchListener {
    void onMessagesLoaded(MessageItem[] items, boolean hasMore);
}
