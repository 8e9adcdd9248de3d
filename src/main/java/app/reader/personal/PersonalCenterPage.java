package app.reader.personal;

import android.webkit.JavascriptInterface;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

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

class PersonalCenterPage
        extends WebPage
        implements CloudBookManager.CloudBooksListener, CloudNoteManager.NoteCountListener, AnnotationManager.AnnotationListener, FavouriteListener, PrivilegeManager.PrivilegeListener {
    private static final String USER_PRIVILEGE = Strings.get("");
    private static final String USER_STATS = Strings.get("");

    public PersonalCenterPage(PageHost stub) {
        super(stub);

    }

    private void broadcastCountsChanged() {
        JSONObject statsJson = buildStatsJson();
        broadcastEvent(Strings.get(""), statsJson.toString());
    }

    final JSONObject buildStatsJson() {
        JSONObject statsJson = new JSONObject();
        try {
            statsJson.putOpt(Strings.get(""), CloudBookManager.getInstance().getShelfBooks().size() + BookRegistry.getInstance().getBooks().size());
            statsJson.putOpt(Strings.get(""), AnnotationManager.getInstance().getAnnotationCount());
            statsJson.putOpt(Strings.get(""), FavouriteManager.getInstance().getFavouriteCount());
            statsJson.putOpt(Strings.get(""), CloudNoteManager.getInstance().getNoteCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statsJson;
    }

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

    @Override
    public void onPrivilegeChanged(PrivilegeManager.PrivilegePeriod privilege) {
        JSONObject json = buildPrivilegeJson(privilege);
        broadcastEvent(Strings.get(""), json.toString());
    }

    public class PersonalCenterJsInterface extends JavascriptImpl {
        public PersonalCenterJsInterface() {
        }

        @JavascriptInterface
        public void queryPersonalCenterDotState(String data) {
            runTask(new Task() {
                @Override
                public void execute() throws Exception {
                    String callbackID = new JSONObject(data).getString(Strings.get(""));
                    try {
                        JSONObject dotState = new JSONObject();
                        dotState.putOpt(Strings.get(""), Session.getInstance().getUserId());
                        dotState.putOpt(Strings.get(""), BookLoader.getInstance().getBaseCount() > 0);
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
