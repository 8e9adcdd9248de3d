package app.push.mipush;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.List;

/**
 * The app's push channel: registers with the push service, takes the service's results and
 * messages, and hands them to its listener.
 */
public interface PushService {
    /** Hears what the push channel receives. */
    interface PushListener {
        /** A message of the app's own; null when it had come before. */
        void onPushMessage(PushMessage message);

        /**
         * A message on a topic: the topic's name and the message's content text.
         */
        void onTopicMessage(String topic, String content, boolean isFilters);

        void onActionMessage(EventObserver.ActionType action, String extra, boolean isFilters);

        void onRegisterResult(long resultCode, String regId, String reason);
    }

    void registerPush();

    /**
     * Called with the service's result code, the registration id (null when none came) and its
     * reason.
     */
    void onRegisterResult(long resultCode, String regId, String reason);

    /**
     * Called for both pass-through and notification messages.
     */
    void onMessageArrived(MiPushMessage message);

    /**
     * Takes the push service's message id, not the cloud id.
     */
    void reportMessageClicked(String messageID);

    void setListener(PushListener listener);

    List<String> getAllTopics();

    void subscribeTopic(String topicID);

    void unsubscribeTopic(String topicID);

    /** Starts the push service's helper once a registration has been made. */
    void notifyServiceStart();
}
