package app.push.mipush;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.book.AppConfig;

/**
 * The app's push messages: started once the user has agreed to the app's use of the web, it opens
 * the push channel ({@link MiPushManager}, with the push service's app id and key from the settings
 * "push_app_id" and "push_app_key") and hears what the channel receives. The messages of the
 * app's own are kept by {@link MessageStore}; this counts the new ones and the topics' messages
 * that came while the app ran.
 */
public class PushManager implements PushService.PushListener {
    private static PushManager instance;
    private final Context context;
    private final PushService service;
    private int count = 0;
    private final List<PushCountListener> listeners = new CopyOnWriteArrayList<>();

    private PushManager(Context context) {
        this.context = context;
        service = new MiPushManager(context, true, AppConfig.get().getString("push_app_id", ""),
                AppConfig.get().getString("push_app_key", ""));
        service.setListener(this);
        service.notifyServiceStart();
    }

    public static synchronized void init(Context context) {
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
        return count;
    }

    /** The messages not read yet: those that came since push started. */
    public int getUnreadCount() {
        return count;
    }

    public void addListener(PushCountListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PushCountListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners the unread count anew. */
    public void refresh() {
        for (PushCountListener listener : listeners) {
            listener.onMessageCountChanged();
        }
    }

    @Override
    public void onPushMessage(PushMessage message) {
        if (message != null) {
            count++;
            refresh();
        }
    }

    @Override
    public void onTopicMessage(String topic, String content, boolean isFilters) {
        count++;
        refresh();
    }

    @Override
    public void onActionMessage(EventObserver.ActionType action, String extra, boolean isFilters) {
        app.reader.core.cloud.books.events.EventCenter.getInstance().post(action, extra, false);
    }

    @Override
    public void onRegisterResult(long resultCode, String regId, String reason) {
    }
}
