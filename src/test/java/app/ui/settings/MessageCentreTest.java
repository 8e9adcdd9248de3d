/*
 * Drives the message centre page on the launched main screen. Messages are put straight into the
 * models through a reflective setMessages call, the page is pushed by a deep-link handler, and
 * views are found by walking the tree for matching text. Most tests run as a guest. The community
 * test signs in first, and the @After hook logs out so that sign-in does not carry into later
 * tests that share the same singletons. After each action the main looper is advanced in
 * four-second steps, so posted UI work, dialogs and toasts settle before the assertions.
 */
package app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.duokan.reader.DkApp;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.login.MergeConfirmFlow;
import app.deeplink.PageNavigator;
import app.deeplink.handler.ReplacePageHandler;
import app.deeplink.handler.StackPageHandler;
import app.login.core.AccountManager;
import app.login.core.SyncContext;
import app.model.message.impl.BaseRequest;
import app.model.message.impl.CommentMessageItem;
import app.model.message.impl.ImageMessage;
import app.model.message.impl.SharedRequest;
import app.privacy.MainActivity;
import app.reader.core.auth.SessionToken;
import app.reader.core.model.book.MessageInfo;
import app.api.book.ImageInfo;
import app.reader.ui.widget.ActionDialog;
import app.model.message.impl.CachedFeedModel;
import app.model.message.impl.LocalMessage;
import app.model.message.impl.TextMessage;
import app.push.mipush.MessageItem;

import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.push.mipush.PushManager;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import app.ui.swipeback.SlideController;
import framework.page.FeatureHost;

/** The message centre, pushed on the started main screen as its deep links push it. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

    @After
    public void signOut() {
        // Runs after every test with a null callback. It undoes signIn, since the account manager
        // is a singleton shared across tests.
        AccountManager.getInstance().logout(null);
    }

    private static void idle() {
        // Advances the looper's clock by four seconds, so delayed tasks run as well as those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given string.
     * contentEquals compares CharSequence content, so styled text matches too. It returns null
     * when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Simulates a push by broadcasting an SDK message under the receiver's action and extra from
     * the application context. It then idles so the receiver's work runs before the caller checks
     * anything.
     */
    private static void deliver(String id, String content, String topic) {
        MiPushMessage message = new MiPushMessage();
        message.setMessageId(id);
        message.setContent(content);
        message.setTopic(topic);
        DkApp.get().sendBroadcast(new Intent(PushMessageReceiver.ACTION).putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        idle();
    }

    /** The message centre as its deep link opens it (its title hidden: the push tab first). */
    private static MessagePage openMessageCentre(Activity activity) {
        // The main controller is reached as the activity's ReaderFeature; its page host is where
        // deep-link handlers push pages.
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        // StackPageHandler pushes the centre onto the host, and the empty lambda ignores
        // completion.
        new StackPageHandler(new PageNavigator(main.getPageHost())).handle(main.getPageHost(), Uri.parse("app://x"), false, () -> { });
        idle();
        // After idling, the pushed page is the current base page of the SlideController that holds
        // the home view.
        return (MessagePage) ((SlideController) main.getHome().getParent()).currentBasePage();
    }

    /** The message centre's local messages (its server refuses every request): handed to the model. */
    private static LocalMessage local(String title, long seconds) throws Exception {
        // Delegates with an empty link text.
        return local(title, seconds, "");
    }

    private static LocalMessage local(String title, long seconds, String link) throws Exception {
        LocalMessage message = new LocalMessage();
        message.type = 13;
        // The title doubles as the message id, which is why every list built here uses distinct
        // titles.
        message.messageId = title;
        message.title = title;
        // The timestamp is in seconds; the lists order by it newest first, as the paging test
        // checks.
        message.timestamp = seconds;
        TextMessage text = new TextMessage();
        text.text = link;
        message.payload = text;
        return message;
    }

    private static void handOn(List<LocalMessage> messages) throws Exception {
        handOn(CachedFeedModel.getInstance(), messages);
    }

    private static void handOn(BaseRequest model, List<LocalMessage> messages) throws Exception {
        // Looked up as a declared method and made accessible so it can be invoked whatever its
        // access. The call replaces the model's messages without any request.
        Method set = BaseRequest.class.getDeclaredMethod("setMessages", List.class);
        set.setAccessible(true);
        set.invoke(model, messages);
    }

    /** Signs u1 in (the merge refused, "not now": signed in unmerged). */
    private static void signIn(MainActivity main) {
        SyncContext xiaomi = AccountManager.getInstance().getService(SyncContext.class);
        // Executing a token for u1 on the account service starts the sign-in that the merge flow
        // below completes.
        xiaomi.execute(new SessionToken("u1", "t1"));
        // Both callbacks are empty; the outcome is checked through isLogin instead.
        // onDecide(false) declines the merge, which leads to the dialog handled next.
        new MergeConfirmFlow(main, xiaomi, new app.login.core.Account2.StatusCallback() {
            @Override
            public void onSuccess(app.login.core.Account2 account) {
            }

            @Override
            public void onFailure(app.login.core.Account2 account, String reason) {
            }
        }).onDecide(false);
        // The latest dialog is the merge prompt. Clicking its cancel text is what leaves u1 signed
        // in but unmerged.
        ActionDialog ask = (ActionDialog) ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), main.getString(R.string.account__merge__cancel)).performClick();
        assertTrue(AccountManager.getInstance().isLogin());
    }

    @Test
    public void theCommunityTabShowsTheUsersMessagesAndMarksThemRead() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        signIn(activity);
        LocalMessage reply = new LocalMessage();
        // The nickname, text and extra set here are what the row's name, content and reply views
        // must show below.
        reply.type = 17;
        reply.messageId = "c1";
        reply.timestamp = 2000;
        CommentMessageItem comment = new CommentMessageItem();
        comment.comment = new MessageInfo();
        comment.comment.user.mNickName = "Ann";
        comment.comment.kind = 1;
        comment.comment.text = "Nice book";
        comment.comment.extra = "My review";
        reply.payload = comment;
        LocalMessage like = new LocalMessage();
        // The like carries an image payload with only a sender id and no text; its timestamp of
        // 1000 is older than the reply's 2000.
        like.type = 28;
        like.messageId = "c2";
        like.timestamp = 1000;
        ImageMessage image = new ImageMessage();
        image.image = new ImageInfo();
        image.image.user.mUserId = "u7";
        like.payload = image;
        handOn(SharedRequest.getInstance(), Arrays.asList(reply, like));
        // One unread per message before the page is shown.
        assertEquals(2, SharedRequest.getInstance().getUnreadCount());

        // as the deep link that shows the title opens it: the community tab first
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        // Same page lookup as openMessageCentre's last step, but through ReplacePageHandler.
        new ReplacePageHandler(new PageNavigator(main.getPageHost())).handle(main.getPageHost(), Uri.parse("app://x"), false, () -> { });
        idle();
        MessagePage page = (MessagePage) ((SlideController) main.getHome().getParent()).currentBasePage();
        View content = page.getContentView();
        View name = find(content, "Ann");
        assertNotNull(name);
        // The row is three parents above the name, so the reply label and the content views are
        // searched within Ann's message only.
        View row = (View) name.getParent().getParent().getParent();
        assertNotNull(find(row, activity.getString(R.string.personal__feed_message_item_view__reply_type_text_v4)));
        assertEquals("My review", ((TextView) row.findViewById(R.id.personal__feed_message_item_view__reply)).getText().toString());
        assertEquals("Nice book", ((TextView) row.findViewById(R.id.personal__feed_message_item_view__content)).getText().toString());

        // a like has no text: its content box hides; its sender shows by id
        View likeRow = (View) find(content, "u7").getParent().getParent().getParent();
        assertEquals(View.GONE, likeRow.findViewById(R.id.personal__feed_message_item_view__content_container).getVisibility());
        assertEquals(View.GONE, likeRow.findViewById(R.id.personal__feed_message_item_view__reply).getVisibility());
        // Showing the tab marked both messages read, taking the count from 2 to 0.
        assertEquals(0, SharedRequest.getInstance().getUnreadCount());
    }

    @Test
    public void thePushTabListsTheMessagesAndAGuestsDeleteFails() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        // Confirms the guest state, which is why the delete further on fails.
        assertFalse(AccountManager.getInstance().isLogin());
        // New books (2000) is newer than Sale (1000), so it must list first.
        handOn(Arrays.asList(local("New books", 2000), local("Sale", 1000)));

        MessagePage page = openMessageCentre(activity);
        View content = page.getContentView();
        TextView first = (TextView) find(content, "New books");
        assertNotNull(first);
        assertNotNull(find(content, "Sale"));
        // A row is two parents above its title and its parent is the list, so adjacent child
        // indices prove the order.
        ViewGroup list = (ViewGroup) first.getParent().getParent().getParent();
        assertEquals(list.indexOfChild((View) find(content, "Sale").getParent().getParent()),
                list.indexOfChild((View) first.getParent().getParent()) + 1);

        // a long press starts picking with the message checked
        ((View) first.getParent().getParent()).performLongClick();
        idle();
        // The row is looked up again after the long press and the idle, not reused from before.
        View row = (View) find(content, "New books").getParent().getParent();
        CheckBox check = row.findViewById(R.id.personal__message_push_item_view__checkbox);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue(check.isChecked());

        // the list's delete step asks first; a guest's delete fails at once and the list keeps it
        MessagePushView push = (MessagePushView) page.getSubControllers().get(1);
        assertEquals(1, push.getPageCount());
        boolean[] finished = {false};
        // runOnFinish starts the delete; its callback would set the flag only if the deletion
        // completed.
        push.runOnFinish(() -> finished[0] = true);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(find(ask.getWindow().getDecorView(), activity.getString(R.string.personal__message_push_view__delete_multiple)));
        // Confirming with OK sends the delete, which fails at once for a guest and shows the
        // failure toast.
        find(ask.getWindow().getDecorView(), activity.getString(R.string.general__shared__ok)).performClick();
        idle();
        assertEquals(activity.getString(R.string.personal__message_push_view__fail), ShadowToast.getTextOfLatestToast());
        // The finish callback never ran and the row is still there.
        assertFalse(finished[0]);
        assertNotNull(find(content, "New books"));
    }

    /**
     * Like find, but it matches a WebView by the last URL its shadow recorded as loaded; returns
     * null if no view in the tree loaded it.
     */
    private static WebView loaded(View root, String url) {
        if (root instanceof WebView && url.equals(shadowOf((WebView) root).getLastLoadedUrl())) {
            return (WebView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            WebView found = loaded(((ViewGroup) root).getChildAt(i), url);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aTapOpensAMessagesLinkAndWhilePickingChecksIt() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        handOn(Arrays.asList(local("New books", 2000, "http://localhost/news"), local("Sale", 1000, "http://localhost/sale")));
        MessagePage page = openMessageCentre(activity);
        View content = page.getContentView();

        // picking: a tap checks the message, a second takes the check away; nothing opens
        ((View) find(content, "Sale").getParent().getParent()).performLongClick();
        // The long press on Sale starts picking with Sale already checked.
        idle();
        ((View) find(content, "New books").getParent().getParent()).performClick();
        idle();
        MessagePushView push = (MessagePushView) page.getSubControllers().get(1);
        // The tap on New books checked it as well, so two are picked; the next tap unchecks it
        // again.
        assertEquals(2, push.getPageCount());
        ((View) find(content, "New books").getParent().getParent()).performClick();
        idle();
        assertEquals(1, push.getPageCount());
        // The page is still active: while picking, a tap only toggles a check and opens nothing.
        assertTrue(page.isActive());

        // back to browsing, a tap opens the message's link over the message centre
        push.reset();
        // reset ended picking, so the next tap is treated as browsing.
        idle();
        ((View) find(content, "New books").getParent().getParent()).performClick();
        idle();
        // The link's page now covers the centre, and a WebView under the main page host has loaded
        // the first message's link.
        assertFalse(page.isActive());
        assertNotNull(loaded(activity.findViewById(R.id.main__page_host), "http://localhost/news"));
    }

    @Test
    public void theTabsShowTheUnreadCounts() {
        Activity activity = AppLaunch.launchAndAgree().get();
        MessagePage page = openMessageCentre(activity);
        // Before any push the tab shows its plain title with no count.
        String pushTitle = activity.getString(R.string.personal__message_push_view__title);
        assertNotNull(find(page.getContentView(), pushTitle));

        deliver("sdk-1", "New books", "news");
        // Called by hand so the tab titles refresh from the new count.
        page.onMessageCountChanged();
        // The title, a space and the count of 1 from the single delivered push.
        assertNotNull(find(page.getContentView(), pushTitle + " 1"));
        // The community tab's title has no count, since it got no messages.
        assertNotNull(find(page.getContentView(), activity.getString(R.string.personal__message_center_view__title)));
    }

    @Test
    public void thePushListLoadsAPageAtATimeNewestFirst() throws Exception {
        AppLaunch.launchAndAgree();
        List<LocalMessage> messages = new ArrayList<>();
        // 25 messages, from m0 (oldest, 1000) to m24 (newest, 1024).
        for (int i = 0; i < 25; i++) {
            messages.add(local("m" + i, 1000 + i));
        }
        handOn(messages);
        List<MessageItem> pages = new ArrayList<>();
        boolean[] more = new boolean[2];
        // The asserts follow the call at once, so the callback runs inside it. From offset 0 one
        // page of 20 comes, m24 down to m5, with more still to load.
        PushManager.getInstance().loadMessages(0, 0, (items, hasMore) -> {
            pages.addAll(Arrays.asList(items));
            more[0] = hasMore;
        });
        assertEquals(20, pages.size());
        assertTrue(more[0]);
        assertEquals("m24", pages.get(0).info.title);
        // From offset 20 the other 5 come, m4 down to m0, with none left, so m0 ends at index 24.
        PushManager.getInstance().loadMessages(20, 0, (items, hasMore) -> {
            pages.addAll(Arrays.asList(items));
            more[1] = hasMore;
        });
        assertEquals(25, pages.size());
        assertFalse(more[1]);
        assertEquals("m0", pages.get(24).info.title);
    }
}
