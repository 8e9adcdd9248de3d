package app.push.mipush;

import android.content.Context;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.book.AppConfig;
import app.model.message.impl.BaseRequest;
import app.model.message.impl.CachedFeedModel;
import app.model.message.impl.LocalMessage;

/**
 * The app's push messages: started once the user has agreed to the app's use of the web, it opens
 * the push channel ({@link MiPushManager}, with the push service's app id and key from the settings
 * "push_app_id" and "push_app_key") and hears what the channel receives. The messages of the
 * app's own are kept by {@link MessageStore}; this counts the new ones and the topics' messages
 * that came while the app ran. The push list (a {@link PushPage}) shows those kept messages together
 * with the message centre's local messages ({@link CachedFeedModel}), newest first, a page at a time.
 */
public class PushManager implements PushService.PushListener {
    private static PushManager instance;
    private final Context context;
    private final PushService service;
    private int count = 0;
    /**
     * Copy-on-write lists let a listener add or remove itself while being notified.
     */
    private final List<PushCountListener> listeners = new CopyOnWriteArrayList<>();
    private final List<PushPage> pages = new CopyOnWriteArrayList<>();
    private static final int PAGE_SIZE = 20;

    private PushManager(Context context) {
        this.context = context;
        // Unset settings give empty strings for the app id and key.
        service = new MiPushManager(context, true, AppConfig.get().getString("push_app_id", ""),
                AppConfig.get().getString("push_app_key", ""));
        service.setListener(this);
        service.notifyServiceStart();
    }

    public static synchronized void init(Context context) {
        // A different Context builds a new manager and service. The same Context keeps the current
        // one.
        if (instance == null || instance.context != context) {
            instance = new PushManager(context);
        }
    }

    /** The push messages, or null before push has started. */
    public static PushManager getInstance() {
        return instance;
    }

    PushService getService() {
        return service;
    }

    /** How many new messages (the app's own and the topics') came since push started. */
    public int getCount() {
        // The count only ever grows here, by one for each pushed or topic message.
        return count;
    }

    /** The messages not read yet: those that came since push started. */
    public int getUnreadCount() {
        // This is the same count as getCount().
        return count;
    }

    public void addListener(PushCountListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PushCountListener listener) {
        listeners.remove(listener);
    }

    public void addListener(PushPage page) {
        pages.add(page);
    }

    public void removeListener(PushPage page) {
        pages.remove(page);
    }

    /** Asks the server for the local messages anew. */
    public void requestSync() {
        CachedFeedModel model = CachedFeedModel.getInstance();
        if (model != null) {
            model.refresh();
        }
    }

    /**
     * A page of the push list, newest first, to the listener: the local messages after the first
     * {@code localCount} of them, and the kept push messages received before {@code before} (all of
     * them for 0).
     */
    public void loadMessages(int localCount, long before, MessageBatchListener listener) {
        Comparator<MessageItem> newestFirst = new Comparator<MessageItem>() {
            @Override
            public int compare(MessageItem a, MessageItem b) {
                // The arguments are swapped to sort newest first. Long.compare avoids the overflow
                // of subtracting timestamps.
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        };
        List<MessageItem> items = new ArrayList<>();
        CachedFeedModel model = CachedFeedModel.getInstance();
        if (model != null) {
            List<MessageItem> local = MessageItem.fromInfos(model.getMessages().toArray(new LocalMessage[0]));
            Collections.sort(local, newestFirst);
            // Math.min keeps a large localCount in range. With 25 local messages and localCount
            // 20, the last 5 are kept, and with 30 none are.
            items.addAll(local.subList(Math.min(localCount, local.size()), local.size()));
        }
        try {
            // before of 0 means every kept message, as the method's comment says.
            items.addAll(MessageItem.fromMessages(MessageStore.getInstance().queryMessagesBefore(before)));
        } catch (SQLException e) {
            // the store cannot be read: the local messages only
        }
        Collections.sort(items, newestFirst);
        // Only 20 go out. With 5 local and 30 pushed messages, the first 20 of 35 are sent and
        // hasMore is true.
        boolean hasMore = items.size() > PAGE_SIZE;
        listener.onMessagesLoaded(items.subList(0, Math.min(PAGE_SIZE, items.size())).toArray(new MessageItem[0]), hasMore);
    }

    /** Deletes the push messages from the device and the local ones on the server, then tells the callback. */
    public void deleteMessages(List<MessageItem> items, BaseRequest.DeleteCallback callback) {
        List<PushMessage> pushed = new ArrayList<>();
        List<LocalMessage> local = new ArrayList<>();
        for (MessageItem item : items) {
            // An item that carries a push message is handled as one even if it also has info.
            // Items with neither are skipped.
            if (item.message != null) {
                pushed.add(item.message);
            } else if (item.info != null) {
                local.add(item.info);
            }
        }
        if (!pushed.isEmpty()) {
            try {
                MessageStore.getInstance().removeMessagesExcept(pushed);
            } catch (SQLException e) {
                // A store failure stops here, and the local messages are not deleted.
                // String.valueOf turns a null message into "null".
                callback.onFailed(String.valueOf(e.getMessage()));
                return;
            }
        }
        if (local.isEmpty()) {
            // With no local messages, the callback hears right away, with an empty list.
            callback.onDeleted(local);
        } else {
            CachedFeedModel.getInstance().delete(local, callback);
        }
    }

    /** The message is read: it is no longer an unread broadcast. */
    public void markAsRead(PushMessage message) {
        MessageStore.getInstance().removeUnreadBroadcast(message.getCloudId());
    }

    /** Tells the listeners the unread count anew. */
    public void refresh() {
        for (PushCountListener listener : listeners) {
            listener.onMessageCountChanged();
        }
    }

    @Override
    public void onPushMessage(PushMessage message) {
        // A null message is ignored, and the count does not change.
        if (message != null) {
            count++;
            refresh();
            // Only the app's own messages reload the open push lists. Topic messages only raise
            // the count.
            for (PushPage page : pages) {
                page.reloadIfNeeded();
            }
        }
    }

    @Override
    public void onTopicMessage(String topic, String content, boolean isFilters) {
        // Topic messages are counted whatever isFilters is, and their content is not kept.
        count++;
        refresh();
    }

    @Override
    public void onActionMessage(EventObserver.ActionType action, String extra, boolean isFilters) {
        // Action messages are passed on as events and leave the count alone.
        app.reader.core.cloud.books.events.EventCenter.getInstance().post(action, extra, false);
    }

    @Override
    public void onRegisterResult(long resultCode, String regId, String reason) {
    }
}
