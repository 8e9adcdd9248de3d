/*
 * Receives push SDK callbacks and routes them to one PushListener. Registration results, topic
 * messages and ordinary messages go straight to the listener when one is set; otherwise a Runnable
 * is queued in pendingTasks, and setListener replays the queue in arrival order. Ordinary content
 * is parsed as JSON and becomes either an action message, posted to the UI thread, or a
 * PushMessage stored through MessageStore, which must be initialized before any message arrives.
 * Topic calls and click reports reach the SDK only when push is enabled and a registration id has
 * been received.
 */
package app.push.mipush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushConfiguration;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.book.PushPayload;
import app.client.reader.stats.Analytics;
import app.privacy.ActivityUtils;
import app.reader.common.util.UiThread;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;

public class MiPushManager implements PushService {
    private static final String logTag = Strings.decode("");
    private static final String[] topicPrefixes = {
            Strings.decode(""),
            Strings.decode("")
    };
    private static PushAckReporter sender;
    private final Context context;
    private final Intent launchIntent;
    private final boolean pushEnabled;
    private final String appId;
    private final String appKey;
    /**
     * Set by onRegisterResult from whether the registration id is non-empty; gates click reports
     * and topic calls.
     */
    private boolean hasRegistration = false;
    /**
     * Listener calls that arrived before setListener; each task rereads the listener when it runs.
     */
    final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    PushService.PushListener listener = null;

    /**
     * Registers with the SDK at once, so a registration result can arrive before any listener is
     * set, which is why results are queued. launchIntent is a template for the reader activity
     * that later starts copy rather than modify.
     */
    MiPushManager(Context context, boolean pushEnabled, String appId, String appKey) {
        this.context = context;
        this.pushEnabled = pushEnabled;
        this.appId = appId;
        this.appKey = appKey;
        Intent intent = new Intent(this.context, DkApp.get().getReaderActivityClass());
        intent.addFlags(0x10008000);
        launchIntent = intent;

        registerPush();
    }

    /**
     * Returns null without notifying anyone when the JSON yields no payload; otherwise the store's
     * result is passed on whether or not it is new. The listener is read once into a local so the
     * null check and the call use the same reference.
     */
    private PushMessage buildMessage(String pushMessageID, boolean isFilters, JSONObject obj) {
        PushPayload payload = PushPayload.fromJson(obj);
        if (payload != null) {
            final PushMessage message = MessageStore.getInstance().insertMessage(pushMessageID, isFilters, payload).first;
            // message will be null if message already stored before.
            final PushService.PushListener listener = this.listener;
            if (listener != null) {
                listener.onPushMessage(message);
            } else {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        if (MiPushManager.this.listener != null) {
                            MiPushManager.this.listener.onPushMessage(message);
                        }
                    }
                };
                pendingTasks.add(task);
            }
            return message;
        }
        return null;
    }

    /**
     * Forwards or queues the topic callback, then, for a message the SDK reports as notified,
     * starts the reader activity from a copy of launchIntent with its own action so the template
     * stays unchanged.
     */
    private void dispatchTopicMessage(String pushMessageID, final String topic, final String content, final boolean isFilters) {
        Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""), String.format(Strings.decode(""), logTag, Strings.decode(""), content));
        final PushService.PushListener listener = this.listener;
        if (listener != null) {
            listener.onTopicMessage(topic, content, isFilters);
        } else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (MiPushManager.this.listener != null) {
                        MiPushManager.this.listener.onTopicMessage(topic, content, isFilters);
                    }
                }
            };
            pendingTasks.add(task);
        }

        if (isFilters) {
            Intent intent = new Intent(launchIntent);
            intent.setAction(Strings.decode(""));
            context.startActivity(intent);
        }
    }

    /**
     * JSON carrying the action key with a known integer code becomes an action callback; a missing
     * key or unknown code falls through to buildMessage. Content that is not JSON, or a
     * non-integer code, throws JSONException and leaves message null, yet a notified message still
     * gets a notification.
     */
    private void dispatchMessage(String pushMessageID, String content, final boolean isFilters) {
        Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""), String.format(Strings.decode(""), logTag,
                Strings.decode(""), content));
        PushMessage message = null;
        try {
            JSONObject obj = new JSONObject(content);
            if (obj.has(Strings.decode(""))) {
                final EventObserver.ActionType value = EventObserver.ActionType.value(String.valueOf(obj.getInt(Strings.decode(""))));
                if (value != null) {
                    final String extra = JsonHelper.getString(obj, Strings.decode(""), (String) null);
                    // Calling versus queuing is decided on the UI thread when this runnable runs,
                    // so a listener set in between receives the call directly.
                    UiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            if (MiPushManager.this.listener != null) {
                                MiPushManager.this.listener.onActionMessage(value, extra, isFilters);
                                return;
                            }

                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    if (MiPushManager.this.listener != null) {
                                        MiPushManager.this.listener.onActionMessage(value, extra, isFilters);
                                    }
                                }
                            };
                            pendingTasks.add(task);
                        }
                    });
                } else {
                    message = buildMessage(pushMessageID, isFilters, obj);
                }
            } else {
                message = buildMessage(pushMessageID, isFilters, obj);
            }
        } catch (JSONException e) {
            // content is not JSON; nothing to dispatch
        }

        if (isFilters) {
            ActivityUtils.showNotification(context, Strings.decode(""), pushMessageID, content, message);
        }
    }

    /**
     * A null or empty topic is never a topic message; otherwise true when it starts with any of
     * the configured prefixes.
     */
    public static boolean isTopicMessage(MiPushMessage message) {
        String topic = message.getTopic();
        if (!TextUtils.isEmpty(topic)) {
            for (int i = 0; i < topicPrefixes.length; ++i) {
                if (topic.startsWith(topicPrefixes[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * hasRegistration depends only on regId being non-empty, not on resultCode. On success the SDK
     * accept window is set to 6:00 through 23:59 and a flag is saved in shared preferences, which
     * notifyServiceStart checks.
     */
    @Override
    public void onRegisterResult(final long resultCode, final String regId, final String reason) {
        Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""), String.format(Strings.decode(""),
                logTag, Strings.decode(""), String.format(Strings.decode(""), resultCode, regId, reason)));

        hasRegistration = !TextUtils.isEmpty(regId);
        if (!TextUtils.isEmpty(regId)) {
            Analytics.getInstance().logEvent(Strings.decode(""), Strings.decode(""));
        }

        final PushService.PushListener listener = this.listener;
        if (listener != null) {
            listener.onRegisterResult(resultCode, regId, reason);
        } else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (MiPushManager.this.listener != null) {
                        MiPushManager.this.listener.onRegisterResult(resultCode, regId, reason);
                    }
                }
            };
            pendingTasks.add(task);
        }

        if (hasRegistration) {
            MiPushClient.setAcceptTime(context, 6, 0, 23, 59, null);
            SharedPreferences pref = context.getSharedPreferences(Strings.decode(""), 0);
            pref.edit().putBoolean(Strings.decode(""), true).apply();
        }
    }

    @Override
    public void onMessageArrived(MiPushMessage message) {
        Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""), String.format(Strings.decode(""),
                logTag, Strings.decode(""), message.toString()));

        if (isTopicMessage(message)) {
            dispatchTopicMessage(message.getMessageId(), message.getTopic(), message.getContent(), message.isNotified());
        } else {
            dispatchMessage(message.getMessageId(), message.getContent(), message.isNotified());
        }
    }

    @Override
    public void reportMessageClicked(String messageID) {
        if (pushEnabled && hasRegistration) {
            MiPushClient.reportMessageClicked(context, messageID);
        }
    }

    /**
     * Replays queued tasks in arrival order, then empties the queue; setting null only clears the
     * listener and keeps the queue for the next one.
     */
    @Override
    public void setListener(PushService.PushListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            for (Runnable r : pendingTasks) {
                r.run();
            }
            pendingTasks.clear();
        }
    }

    /**
     * Returns a new empty list when push is disabled or not registered, so callers never get null
     * here.
     */
    @Override
    public List<String> getAllTopics() {
        if (pushEnabled && hasRegistration) {
            return MiPushClient.getAllTopic(context);
        }

        return new LinkedList();
    }

    @Override
    public void subscribeTopic(String topicID) {
        if (pushEnabled && hasRegistration) {
            MiPushClient.subscribe(context, topicID, null);
        }
    }

    /**
     * Does nothing until some registration has succeeded and saved the flag; the flag persists in
     * shared preferences, so later launches start the explicit service with the package name and
     * appId even before registration completes again.
     */
    @Override
    public void notifyServiceStart() {
        SharedPreferences pref = context.getSharedPreferences(Strings.decode(""), 0);
        if (pref.getBoolean(Strings.decode(""), false)) {
            Intent intent = new Intent(Strings.decode(""));
            intent.setComponent(new ComponentName(Strings.decode(""), Strings.decode("")));
            intent.putExtra(Strings.decode(""), context.getPackageName());
            intent.putExtra(Strings.decode(""), appId);
            context.startService(intent);
        }
    }

    @Override
    public void unsubscribeTopic(String topicID) {
        if (pushEnabled && hasRegistration) {
            MiPushClient.unsubscribe(context, topicID, null);
        }
    }

    /**
     * Also called by the constructor; each call registers with the stored appId and appKey.
     */
    @Override
    public void registerPush() {
        // clear a static SDK flag through reflection; failures are ignored
        try {
            Field f = MiPushClient.class.getDeclaredField(Strings.decode(""));
            f.setAccessible(true);
            f.set(null, false);
        } catch (Throwable e) {
        }

        PushConfiguration pushConfiguration = new PushConfiguration();
        pushConfiguration.setOpenHmsPush(true);
        MiPushClient.registerPush(context, appId, appKey, pushConfiguration);
    }
}
