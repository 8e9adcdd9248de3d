/*
 * Tests the push path from the app's start. Before AppLaunch.agree there is no PushManager or
 * MessageStore and no app_id in the push client's preferences; after it, all three exist. Results
 * reach the app as broadcasts with PushMessageReceiver.ACTION, and the main looper is idled so the
 * receiver handles each one before the checks run. The tests also cover PushManager listeners
 * being added and removed, MiPushManager holding messages until a listener is set, and clicks
 * being stored in the "clicked" set only after a register command.
 */
package app.push.mipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.duokan.reader.DkApp;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.privacy.AppLaunch;

/**
 * Push, from the app's start: it stays off until the user agrees to the app's use of the web; then
 * the push service's results reach the app through the manifest's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void noPushFromAnEarlierApp() throws Exception {
        // Clears the static instance field of both singletons, so each test starts with neither
        // one, which the null checks before agreement rely on.
        for (Class<?> owner : new Class<?>[]{PushManager.class, MessageStore.class}) {
            Field instance = owner.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private static SharedPreferences pushClient() {
        // The push client's preferences file, read to see what has been stored on the push side.
        return DkApp.get().getSharedPreferences("mipush_client", Context.MODE_PRIVATE);
    }

    private static MiPushMessage message(String id, String content) {
        MiPushMessage message = new MiPushMessage();
        message.setMessageId(id);
        message.setContent(content);
        return message;
    }

    private static void deliver(Intent result) {
        // sendBroadcast only queues the intent, so the main looper is idled to run the receiver
        // before the caller asserts.
        DkApp.get().sendBroadcast(result.setAction(PushMessageReceiver.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliverClick(String id) {
        // The KIND_CLICKED extra marks the message as a click rather than an arrival.
        deliver(new Intent().putExtra(PushMessageReceiver.EXTRA_MESSAGE, message(id, "{}"))
                .putExtra(PushMessageReceiver.EXTRA_KIND, PushMessageReceiver.KIND_CLICKED));
    }

    @Test
    public void pushStartsOnlyOnceTheUserAgrees() {
        AppLaunch.launch();
        assertNull(PushManager.getInstance());
        assertNull(MessageStore.getInstance());
        // Before agreement, nothing has written app_id.
        assertFalse(pushClient().contains("app_id"));

        AppLaunch.agree();

        assertNotNull(MessageStore.getInstance());
        assertNotNull(PushManager.getInstance());
        assertTrue(pushClient().contains("app_id"));
    }

    /** A topic's message: the app's own messages stop at the message store, whose SQL is hidden. */
    private static MiPushMessage topicMessage(String id, String topic, String content) {
        MiPushMessage message = message(id, content);
        message.setTopic(topic);
        return message;
    }

    @Test
    public void aMessageAtTheReceiverReachesThePushManager() {
        AppLaunch.launchAndAgree();
        List<Integer> counts = new ArrayList<>();
        // Each notification appends the unread count at that moment, so counts holds one entry per
        // call.
        PushCountListener badge = () -> counts.add(PushManager.getInstance().getUnreadCount());
        PushManager.getInstance().addListener(badge);

        deliver(new Intent().putExtra(PushMessageReceiver.EXTRA_MESSAGE, topicMessage("sdk-1", "news", "New books")));

        // One message gives a count of 1, and the listener was called once and saw an unread count
        // of 1.
        assertEquals(1, PushManager.getInstance().getCount());
        assertEquals(Collections.singletonList(1), counts);

        // a listener taken away hears no more
        PushManager.getInstance().removeListener(badge);
        deliver(new Intent().putExtra(PushMessageReceiver.EXTRA_MESSAGE, topicMessage("sdk-2", "news", "More")));
        // The second message is still delivered, but the removed listener adds nothing, so counts
        // stays [1].
        assertEquals(Collections.singletonList(1), counts);
    }

    @Test
    public void messagesThatCameBeforeTheListenerReachItWhenItIsSet() {
        AppLaunch.launchAndAgree();
        // Built directly and fed through onMessageArrived, bypassing the broadcast receiver.
        MiPushManager push = new MiPushManager(DkApp.get(), true, "", "");
        push.onMessageArrived(topicMessage("sdk-3", "news", "first"));
        push.onMessageArrived(topicMessage("sdk-4", "news", "second"));

        List<String> heard = new ArrayList<>();
        PushService.PushListener listener = new PushService.PushListener() {
            @Override
            public void onPushMessage(PushMessage message) {
            }

            @Override
            public void onTopicMessage(String topic, String content, boolean isFilters) {
                // Only topic messages are recorded, as "topic:content".
                heard.add(topic + ":" + content);
            }

            @Override
            public void onActionMessage(EventObserver.ActionType action, String extra, boolean isFilters) {
            }

            @Override
            public void onRegisterResult(long resultCode, String regId, String reason) {
            }
        };
        push.setListener(listener);
        // Setting the listener replays both earlier messages in the order they arrived.
        assertEquals(Arrays.asList("news:first", "news:second"), heard);

        // once set, the listener hears new messages at once, and the earlier ones are not heard again
        push.setListener(listener);
        // Setting the same listener again replays nothing, so the third message is the only new
        // entry.
        push.onMessageArrived(topicMessage("sdk-5", "news", "third"));
        assertEquals(Arrays.asList("news:first", "news:second", "news:third"), heard);
    }

    @Test
    public void clicksAreReportedOnlyOnceRegistered() {
        AppLaunch.launchAndAgree();
        deliverClick("sdk-5");
        // A click before registration stores no "clicked" key at all.
        assertFalse(pushClient().contains("clicked"));

        MiPushCommandMessage registered = new MiPushCommandMessage();
        registered.setCommand(MiPushClient.COMMAND_REGISTER);
        // The registration id travels as the command's single argument.
        registered.setCommandArguments(Collections.singletonList("reg-1"));
        deliver(new Intent().putExtra(PushMessageReceiver.EXTRA_COMMAND, registered));
        deliverClick("sdk-6");

        // Only sdk-6 is stored; the click on sdk-5 from before registration is not added later.
        assertEquals(new HashSet<>(Collections.singletonList("sdk-6")),
                pushClient().getStringSet("clicked", new HashSet<String>()));
    }
}
