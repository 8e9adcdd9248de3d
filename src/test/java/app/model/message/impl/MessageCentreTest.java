/*
 * Checks the message centre once the app has been launched with consent given. The list test
 * registers a listener on SharedRequest and follows the unread count through a refresh, two
 * setMessages calls and markAllRead, with the counts reported in order. Other tests check that a
 * guest's delete fails, that MessageFactory maps type numbers to item classes, and that
 * PageContent.getMessageText picks a string from the message type and the item's kind. The list
 * and delete tests call AppLaunch.launchAndAgree first, because the singletons they use come from
 * that launch.
 */
package app.model.message.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.book.ImageInfo;
import app.privacy.AppLaunch;
import app.reader.core.model.book.MessageInfo;
import app.reader.res.R;

/** The message centre's lists (as DkApp makes them after consent), their items and texts. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {
    /**
     * The Robolectric application context, used both to resolve the expected strings and as the
     * argument to PageContent.getMessageText.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets only the id and timestamp and gives an EmptyMessageItem payload, so unread counting in
     * the list test can depend on nothing but these two fields.
     */
    private static LocalMessage message(String id, long timestamp) {
        LocalMessage m = new LocalMessage();
        m.messageId = id;
        m.timestamp = timestamp;
        m.payload = new EmptyMessageItem();
        return m;
    }

    @Test
    public void afterTheStartTheListCountsUnreadMessagesAndKeepsWhatWasRead() {
        // SharedRequest.getInstance is expected to be non-null only after this consented launch,
        // which the next assertion checks.
        AppLaunch.launchAndAgree();
        SharedRequest list = SharedRequest.getInstance();
        assertNotNull(list);
        final List<Integer> counts = new ArrayList<>();
        // Each onPushCountChanged appends the count read at that moment, so the list at the end
        // records how many notifications fired and the count at each one.
        list.addListener(new BaseRequest.Listener() {
            @Override
            public void onPushCountChanged() {
                counts.add(SharedRequest.getInstance().getUnreadCount());
            }
        });

        // a guest has no messages
        list.refresh();
        // With no signed-in account, refresh notifies exactly once, with a count of 0.
        assertEquals(Arrays.asList(0), counts);

        // the server's answer is read under hidden keys: the test hands the parsed list on
        list.setMessages(Arrays.asList(message("a", 100), message("b", 200)));
        // Both messages are new to the list, so both count as unread.
        assertEquals(2, list.getUnreadCount());
        // Marking all read brings the count to 0 and fires a notification, which shows up as the
        // third entry in counts.
        list.markAllRead();
        assertEquals(0, list.getUnreadCount());

        // what was read is kept: the same messages fetched again stay read, a newer one is unread
        list.setMessages(Arrays.asList(message("a", 100), message("b", 200), message("c", 300)));
        // Messages a (100) and b (200) keep the read state they got from markAllRead even though
        // the list is set again, so only c (300) counts as unread: 1.
        assertEquals(1, list.getUnreadCount());
        // The trace is 0 from refresh, 2 from the first setMessages, 0 from markAllRead and 1 from
        // the second setMessages, so each change notified exactly once.
        assertEquals(Arrays.asList(0, 2, 0, 1), counts);
    }

    @Test
    public void aGuestCannotDeleteMessages() {
        AppLaunch.launchAndAgree();
        final List<String> heard = new ArrayList<>();
        // The guest's delete must answer through onFailed and do so synchronously, because heard
        // is checked right after the call with no waiting.
        CachedFeedModel.getInstance().delete(Arrays.asList(message("a", 1)), new BaseRequest.DeleteCallback() {
            @Override
            public void onDeleted(List<LocalMessage> messages) {
                heard.add("deleted");
            }

            @Override
            public void onFailed(String reason) {
                heard.add("failed");
            }
        });
        // Exactly one callback fired, and it was the failure.
        assertEquals(Arrays.asList("failed"), heard);
    }

    @Test
    public void theFactoryMakesEachTypesItem() throws Exception {
        // the item's fields are read under hidden keys, which are all ""
        JSONObject json = new JSONObject().put("", 7);
        // Type 6 gives a UserMessage. The single value 7, stored under the key "", comes back both
        // as the timestamp 7L and as the user id string "7".
        FeatureHost.Message2 user = MessageFactory.getInstance().create(6, json);
        assertTrue(user instanceof UserMessage);
        assertEquals(7L, user.getTimestamp());
        assertEquals("7", user.getUserInfo().mUserId);
        // Type 13 gives a TextMessage. An unmapped type such as 99 gives an EmptyMessageItem
        // rather than null or an exception.
        assertTrue(MessageFactory.getInstance().create(13, json) instanceof TextMessage);
        assertTrue(MessageFactory.getInstance().create(99, json) instanceof EmptyMessageItem);
    }

    /**
     * Sets only the type and payload, so the chosen text depends on nothing else in the message.
     */
    private String text(int type, LocalMessage.Payload payload) {
        LocalMessage m = new LocalMessage();
        m.type = type;
        m.payload = payload;
        return PageContent.getMessageText(context, m);
    }

    @Test
    public void aMessagesTextFollowsItsTypeAndKind() {
        VoteMessageItem vote = new VoteMessageItem();
        vote.vote = new ImageInfo();
        // For type 18, the vote's kind picks the string. The default kind gives the comment vote
        // text, kind 1 gives the feed vote text and kind 3 gives the tip text.
        assertEquals(context.getString(R.string.personal__comment_message_item_view__vote_type_text), text(18, vote));
        vote.vote.kind = 1;
        assertEquals(context.getString(R.string.personal__feed_message_item_view__vote_type_text), text(18, vote));
        vote.vote.kind = 3;
        assertEquals(context.getString(R.string.personal__comment_message_item_view__tip_type_text), text(18, vote));

        ReplyMessageItem reply = new ReplyMessageItem();
        reply.reply = new MessageInfo();
        // For type 27, the reply's kind picks the string. Kind 10 gives the reply-to-idea text and
        // kind 0 gives the reply-of-reply text.
        reply.reply.kind = 10;
        assertEquals(context.getString(R.string.personal__feed_message_item_view__reply_idea_type_text), text(27, reply));
        reply.reply.kind = 0;
        assertEquals(context.getString(R.string.personal__feed_message_item_view__reply_of_reply_type_text), text(27, reply));

        // A type the text lookup has no case for gives the empty string.
        assertEquals("", text(99, new EmptyMessageItem()));
    }

    @Test
    public void aParsedImageMessageOfTypeFourHasTheIdeaLikeText() throws Exception {
        // the item's fields are read under hidden keys, which are all ""
        LocalMessage m = new LocalMessage();
        // The payload comes from the factory for type 28 with 4 stored under "". Getting the
        // vote-idea text back shows that the parsed value reaches the kind that getMessageText
        // checks.
        m.type = 28;
        m.payload = MessageFactory.getInstance().create(28, new JSONObject().put("", 4));
        assertEquals(context.getString(R.string.personal__feed_message_item_view__vote_idea_type_text),
                PageContent.getMessageText(context, m));
    }
}
