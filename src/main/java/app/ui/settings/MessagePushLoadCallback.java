/*
 * Receives a batch of loaded messages and appends it to the shared items list. It clears the list
 * first when the load was a first page, requested with count and time both 0.
 */
package app.ui.settings;

import app.push.mipush.MessageBatchListener;
import app.push.mipush.MessageItem;
import app.reader.ui.widget.mode.BookshelfMode;

class MessagePushLoadCallback implements MessageBatchListener {
    final MessagePushList pushList;
    final int localCount;
    final long lastTime;

    MessagePushLoadCallback(MessagePushList list, int size, long last) {
        pushList = list;
        localCount = size;
        lastTime = last;
    }

    @Override
    public void onMessagesLoaded(MessageItem[] items, boolean hasMore) {
        if (localCount == 0 && lastTime == 0) {
            pushList.view.items.clear();
        }

        for (MessageItem m : items) {
            pushList.view.items.add(m);
        }
        // In edit mode the change listener is notified so the selection display can follow the new
        // rows; the adapter then learns whether more pages remain.
        if (pushList.getViewMode() == BookshelfMode.Edit) {
            if (pushList.changeListener != null) {
                pushList.changeListener.onChanged();
            }
        }
        pushList.getAdapter().onLoadComplete(hasMore);
    }
}
