/*
 * Hosts the personal center web page and keeps its script up to date with the user's book,
 * annotation, favourite and note counts and privilege period. When activated from a pause, the
 * page loads the personal center URL and registers itself with five managers. Every count callback
 * rebuilds one full stats object and broadcasts it as an event. A privilege change broadcasts its
 * own object instead. The inner script bridge opens share pages on the UI thread and answers
 * queries in background tasks, replying through the caller's callback id.
 */
package app.reader.personal;

import android.webkit.JavascriptInterface;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import account.share.BookSharePage;
import account.share.LoadTask;
import account.share.ShareChooserDialog;
import account.share.ShareViewManager;
import account.share.TextSelection;
import app.api.book.AppConfig;
import app.main.reader.domain.cloud.AnnotationManager;
import app.cloud.books.BookItem;
import app.cloud.books.BookNote;
import app.cloud.books.BookRegistry;
import app.cloud.books.CloudBookManager;
import app.cloud.books.CloudNoteManager;
import app.cloud.books.FavouriteListener;
import app.cloud.books.FavouriteManager;
import app.main.reader.domain.cloud.LoginState;
import app.cloud.books.NoteAnnotation;
import app.cloud.books.PrivilegeManager;
import app.cloud.books.RewardNotifier;
import app.main.reader.domain.account.session.Session;
import app.reader.core.util.Strings;
import app.main.reader.ui.shelf.BookLoader;
import app.store.search.WebPage;
import framework.page.PageHost;
import app.core.ui.scroll.RefreshStyle;
import app.main.core.task.Task;
import app.reader.common.util.UiThread;

class PersonalCenterPage
        extends WebPage
        implements CloudBookManager.CloudBooksListener, CloudNoteManager.NoteCountListener, AnnotationManager.AnnotationListener, FavouriteListener, PrivilegeManager.PrivilegeListener {
    private static final String USER_PRIVILEGE = Strings.get("");
    private static final String USER_STATS = Strings.get("");

    public PersonalCenterPage(PageHost stub) {
        super(stub);

    }

    /**
     * Sends the whole stats snapshot rather than a delta, so the script always receives all four
     * counts. Every count callback below routes here.
     */
    private void broadcastCountsChanged() {
        JSONObject statsJson = buildStatsJson();
        broadcastEvent(Strings.get(""), statsJson.toString());
    }

    final JSONObject buildStatsJson() {
        JSONObject statsJson = new JSONObject();
        try {
            // The book count adds cloud shelf books to the books in BookRegistry; for example, 3
            // shelf books and 2 registry books give 5.
            statsJson.putOpt(Strings.get(""), CloudBookManager.getInstance().getShelfBooks().size() + BookRegistry.getInstance().getBooks().size());
            statsJson.putOpt(Strings.get(""), AnnotationManager.getInstance().getAnnotationCount());
            statsJson.putOpt(Strings.get(""), FavouriteManager.getInstance().getFavouriteCount());
            statsJson.putOpt(Strings.get(""), CloudNoteManager.getInstance().getNoteCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statsJson;
    }

    /**
     * Only JSONException is caught here, so a null privilege raises a NullPointerException to the
     * caller.
     */
    final JSONObject buildPrivilegeJson(PrivilegeManager.PrivilegePeriod privilege) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(Strings.get(""), privilege.endTime);
            json.putOpt(Strings.get(""), privilege.startTime);
            json.putOpt(Strings.get(""), privilege.lastUpdate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    protected JavascriptImpl newJavascriptImpl() {
        return new PersonalCenterJsInterface();
    }

    @Override
    protected void onActive(boolean fromPause) {
        super.onActive(fromPause);
        // Setup runs only when fromPause is true; onDetachFromStub removes the listeners
        // registered here.
        if (fromPause) {
            setHasTitle(false);
            setRefreshStyle(RefreshStyle.RefreshMode.STORE);
            loadUrl(AppConfig.getInstance().getPersonalCenterUrl());
            PrivilegeManager.getInstance().addPrivilegeListener(this);
            CloudBookManager.getInstance().addListener(this);
            AnnotationManager.getInstance().addListener(this);
            FavouriteManager.getInstance().addListener(this);
            CloudNoteManager.getInstance().addListener(this);
        }
        // These two steps run on every activation: the session is marked active and the reward
        // badge count is reset to 0.
        Session.getInstance().setActive(true);
        RewardNotifier.getInstance().setBadgeCount(0);
    }

    @Override
    public void onBookCloudAnnotationCountChanged(BookNote bookNote) {
        broadcastCountsChanged();
    }

    public void onBookCloudAnnotationDeleted(String bookUuid, NoteAnnotation[] annotations) {
        broadcastCountsChanged();
    }

    @Override
    public void onCloudAnnotationCountChanged() {
        broadcastCountsChanged();
    }

    @Override
    public void onCloudBooksAdded(List<BookItem> books) {
        broadcastCountsChanged();
    }

    @Override
    public void onCloudBooksChanged() {
        broadcastCountsChanged();
    }

    @Override
    public void onCloudBooksHided(String[] bookUuids) {
        broadcastCountsChanged();
    }

    @Override
    public void onDataUpdate() {
        broadcastCountsChanged();
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        PrivilegeManager.getInstance().removePrivilegeListener(this);
        CloudBookManager.getInstance().removeListener(this);
        AnnotationManager.getInstance().removeListener(this);
        FavouriteManager.getInstance().removeListener(this);
        CloudNoteManager.getInstance().removeListener(this);
    }

    @Override
    public void onFavouriteChanged() {
        broadcastCountsChanged();
    }

    @Override
    public void onGiftBooksPulled() {
        broadcastCountsChanged();
    }

    /**
     * Uses a separate event name and sends the period's end, start and last update times, not the
     * stats.
     */
    @Override
    public void onPrivilegeChanged(PrivilegeManager.PrivilegePeriod privilege) {
        JSONObject json = buildPrivilegeJson(privilege);
        broadcastEvent(Strings.get(""), json.toString());
    }

    /** The share of a text or a book to a platform that the script asks for. */
    final ShareViewManager shareViews = new ShareViewManager(this);

    /** Makes a share page that tells the callback how it ended. */
    interface ShareFactory {
        /**
         * openShare calls this on the UI thread; the returned page is then added as a
         * sub-controller and activated.
         */
        TextSelection create(TextSelection.ShareResultListener callback);
    }

    public class PersonalCenterJsInterface extends JavascriptImpl {
        public PersonalCenterJsInterface() {
        }

        /** Shares a picture (its address, else its base64) with a line of text; the callback hears how it ended. */
        @JavascriptInterface
        public void shareImage(String data) throws JSONException {
            // Malformed data throws JSONException back to the script before anything is posted.
            // optString gives an empty string for any absent key.
            JSONObject params = new JSONObject(data);
            openShare(params.optString("callbackId"), callback -> new LoadTask(getContext(), params.optString("type"),
                    params.optString("imageUrl"), params.optString("imageBase64"), params.optString("content"), callback));
        }

        /** Shares a text with its picture and link: the share sheet, else Weibo's dialog. */
        @JavascriptInterface
        public void share(String data) throws JSONException {
            JSONObject params = new JSONObject(data);
            openShare(params.optString("callbackId"), callback -> new ShareChooserDialog(getContext(), params.optString("from"),
                    params.optString("description"), params.optString("content"), params.optString("imageUrl"),
                    params.optString("sourceUrl"), callback));
        }

        /** Shares books of the store by their ids (or hashes, to be found first): the share sheet, else Weibo's dialog of the books. */
        @JavascriptInterface
        public void shareBooks(String data) throws JSONException {
            JSONObject params = new JSONObject(data);
            // A missing array becomes an empty one, so BookSharePage always gets non-null id
            // arrays.
            String[] bookIds = strings(params.optJSONArray("bookIds"));
            String[] traceIds = strings(params.optJSONArray("traceIds"));
            openShare(params.optString("callbackId"), callback -> new BookSharePage(getContext(), params.optBoolean("useLoader"),
                    params.optString("fileName"), params.optString("description"), params.optString("title"),
                    params.optString("content"), params.optString("imageUrl"), bookIds, traceIds,
                    params.optBoolean("showPlayIcon"), callback));
        }

        /** Shares a text: the platforms to share to, then the picked platform's dialog. */
        @JavascriptInterface
        public void shareText(String data) throws JSONException {
            final JSONObject params = new JSONObject(data);
            // Has no callback id and passes null as the listener, so the script never hears how
            // this share ends.
            UiThread.post(() -> shareViews.showText(getContext(), params.optString("content"), null));
        }

        /** Shares a store book (its id, title, authors and cover) with a line about it and its link, as {@link #shareText}. */
        @JavascriptInterface
        public void shareBook(String data) throws JSONException {
            final JSONObject params = new JSONObject(data);
            // The book is built from the request alone, with no lookup; missing "authors" gives an
            // empty array.
            final app.api.book.BookInfo book = new app.api.book.BookInfo();
            book.mBookUuid = params.optString("bookId");
            book.mTitle = params.optString("title");
            book.mAuthors = strings(params.optJSONArray("authors"));
            book.mCoverUri = params.optString("coverUrl");
            UiThread.post(() -> shareViews.showBook(getContext(), params.optString("description"), book,
                    params.optString("sourceUrl"), null));
        }

        /**
         * Copies a JSON array into strings position by position, so ["a","b"] becomes {"a","b"}; a
         * null array gives length 0.
         */
        private String[] strings(org.json.JSONArray array) {
            String[] values = new String[array == null ? 0 : array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.optString(i);
            }
            return values;
        }

        /**
         * Maps the three share outcomes to result codes for the callback id: 0 succeeded, 1
         * cancelled, 2 failed. Each code carries the listener's string.
         */
        private void openShare(final String callbackID, final ShareFactory factory) {
            final TextSelection.ShareResultListener callback = new TextSelection.ShareResultListener() {
                @Override
                public void onSucceed(String result) {
                    PersonalCenterPage.this.web_notifyWeb(callbackID, 0, result);
                }

                @Override
                public void onFailed(String reason) {
                    PersonalCenterPage.this.web_notifyWeb(callbackID, 2, reason);
                }

                @Override
                public void onCancelled(String cancelled) {
                    PersonalCenterPage.this.web_notifyWeb(callbackID, 1, cancelled);
                }
            };
            // The page is created and attached on the UI thread, because the bridge method runs
            // off it. It is added as a sub-controller before it is activated.
            UiThread.post(() -> {
                TextSelection share = factory.create(callback);
                addSubController(share);
                activate(share);
            });
        }

        @JavascriptInterface
        public void queryPersonalCenterDotState(String data) {
            // If the callback id cannot be read, execute throws before the try block and no reply
            // is sent. Any later failure replies with code 2 and no payload.
            runTask(new Task() {
                @Override
                public void execute() throws Exception {
                    String callbackID = new JSONObject(data).getString(Strings.get(""));
                    try {
                        JSONObject dotState = new JSONObject();
                        dotState.putOpt(Strings.get(""), Session.getInstance().getUserId());
                        // This flag is true only when BookLoader's base count is above 0; a count
                        // of 0 gives false.
                        dotState.putOpt(Strings.get(""), BookLoader.getInstance().getBaseCount() > 0);
                        // A Guest login state gives false, and any other state gives true.
                        dotState.putOpt(Strings.get(""), !(LoginState.getInstance().getState() instanceof LoginState.Guest));
                        PersonalCenterPage.this.web_notifyWeb(callbackID, 0, dotState);
                    } catch (Throwable th) {
                        PersonalCenterPage.this.web_notifyWeb(callbackID, 2);
                    }
                }
            });
        }

        @JavascriptInterface
        public void queryPersonalCenterStats(String data) {
            runTask(new Task() {
                @Override
                public void execute() throws Exception {
                    String callbackID = new JSONObject(data).getString(Strings.get(""));
                    try {
                        // Reuses buildStatsJson, so this reply has the same shape as the broadcast
                        // count event.
                        JSONObject json = buildStatsJson();
                        PersonalCenterPage.this.web_notifyWeb(callbackID, 0, json);
                    } catch (Throwable th) {
                        PersonalCenterPage.this.web_notifyWeb(callbackID, 2);
                    }
                }
            });
        }

        @JavascriptInterface
        public void queryUserPrivilege(String data) {
            runTask(new Task() {
                @Override
                public void execute() throws Exception {
                    String callbackID = new JSONObject(data).getString(Strings.get(""));
                    try {
                        // A null privilege makes buildPrivilegeJson throw; the catch below then
                        // replies with code 2.
                        PrivilegeManager.PrivilegePeriod privilege = PrivilegeManager.getInstance().getPrivilege();
                        JSONObject json = buildPrivilegeJson(privilege);
                        PersonalCenterPage.this.web_notifyWeb(callbackID, 0, json);
                    } catch (Throwable th) {
                        PersonalCenterPage.this.web_notifyWeb(callbackID, 2);
                    }
                }
            });
        }
    }
}
