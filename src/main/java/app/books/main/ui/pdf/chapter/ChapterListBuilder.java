/*
 * Builds the views of a chapter list from a JSON array and wires their click handling. Each entry
 * is turned into a view by the factory found in the registry for its type. The view then gets
 * spacing, a click listener and tracking, and may be joined with the previous view into a
 * horizontal row. All views are added to the container once parsing ends. A click can flip the
 * reader's paginated mode, write logs and analytics, start file fetches that save into
 * SettingsManager, and open the entry's URL in a sign-in panel or a web page. Closing either of
 * these reports back through ChapterCallback.onClose.
 */
package app.books.main.ui.pdf.chapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.pdf.core.callback.ResultCallback;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.login.core.AccountManagerListener;
import app.login.core.AccountSnapshot;
import app.api.book.ApiConstants;
import app.api.book.AppConfig;
import com.zalratec.app.books.api.PageContent;
import app.book.model.AbstractBookState;
import app.books.main.services.settings.SettingsManager;
import app.view.autolog.AutoLogger;
import app.client.reader.stats.Analytics;
import app.books.main.ui.pdf.DownloadServiceApi;
import app.reader.core.ui.reading.PdfPageView;
import app.store.search.WebPage;

public class ChapterListBuilder {

    /**
     * Maps each entry's type string to the factory that builds its view; it is filled once in the
     * constructor.
     */
    private final ViewFactoryRegistry registry;

    private final Context context;

    private final ChapterCallback listener;

    /**
     * The reader feature is looked up once here and shared by every entry and click:
     * buildChapterList reads book ids and download status from it, and toggle clicks flip its
     * paginated mode.
     */
    private final PdfPageView reader;

    public ChapterListBuilder(Context context, ChapterCallback listener) {

        this.context = context;

        registry = new ViewFactoryRegistry();
        // TextViewFactory is set as the registry's default, then three typed factories are
        // registered; buildChapterList asks this registry for a factory per entry and skips the
        // entry when it gets null.
        registry.setDefaultFactory(new TextViewFactory(context));
        registry.register(new ButtonViewFactory(context));
        registry.register(new CheckboxViewFactory(context));
        registry.register(new NotPurchasedViewFactory(context));    //注册未购买的项

        this.listener = listener;

        // buildChapterList casts this object to DownloadServiceApi and its page info to
        // AbstractBookState; if the lookup yields null or another type, each entry throws inside
        // the loop's try and is dropped.
        this.reader = FeatureHost.getInstance(context).queryFeature(PdfPageView.class);
    }


    /**
     * 显示对应的页面
     */
    private void showUrlPopup(final String url) {
        // Work starts only after the account query succeeds; on a query error nothing is shown and
        // listener.onClose is not called.
        AccountManager.getInstance().queryAccount(AccountKind.class, new AccountManagerListener() {
            @Override
            public void onQueryAccountOk(Account2 anAccount) {
                // Both the PageHost cast result and the ReaderFeature lookup must be non-null, or
                // the click shows nothing.
                final PageHost ph = (PageHost) FeatureHost.getInstance(context);
                if (null == ph) {
                    return;
                }

                ReaderFeature pupHost = ph.queryFeature(ReaderFeature.class);
                if (null == pupHost) {
                    return;
                }

                // find() matches the decoded pattern anywhere in url; a match opens the sign-in
                // panel instead of a web page and returns, so that URL itself is never loaded.
                Pattern pattern = Pattern.compile(Strings.decode(""));
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    pupHost.showSignInPanel(new ResultCallback<BasePage>() {
                        @Override
                        public void run(BasePage input) {
                            if (null == input) return;

                            // listener.onClose runs just before the sign-in page detaches; a throw
                            // from it is swallowed so the detach still goes on.
                            input.runBeforeDetach(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onClose();
                                    } catch (Throwable e) {
                                        // nothing
                                    }
                                }
                            });
                        }
                    });
                    return;
                }

                // Closing the web page also reaches listener.onClose, through onDeactive after the
                // base handling has run.
                WebPage wp = new WebPage(ph) {
                    @Override
                    protected void onDeactive() {
                        super.onDeactive();
                        try {
                            listener.onClose();
                        } catch (Throwable e) {
                            // nothing
                        }
                    }
                };

                wp.loadUrl(url);

                // transparent() is asked only after loadUrl, and its answer picks a popup over a
                // smoothly pushed half page.
                if (wp.transparent()) {
                    pupHost.showPopup(wp);
                } else {
                    pupHost.pushHalfPageSmoothly(wp, null);
                }
            }

            @Override
            public void onQueryAccountError(Account2 anAccount, String anErrorCode) {

            }
        });
    }

    private void fetchAndSaveFile(final String host, final String filePath) {
        // Once an account is available, a session task fetches filePath from host and stores the
        // text in SettingsManager under a decoded prefix followed by filePath.
        AccountManager.getInstance().queryAccount(AccountKind.class, new AccountManagerListener() {
            @Override
            public void onQueryAccountOk(final Account2 anAccount) {
                SessionTask st = new SessionTask(ApiConstants.sessionName) {
                    @Override
                    protected void onSessionTry() throws Exception {
                        PageContent bApi = new PageContent(this, new AccountSnapshot(anAccount));
                        String baseUrl = AppConfig.getInstance().getBaseUrl();
                        // No separator is inserted: the request goes to baseUrl immediately
                        // followed by filePath, so filePath must start exactly where baseUrl ends.
                        ValueHolder<String> rst = bApi.fetchBookContent(host, baseUrl + filePath);

                        // Only status code 0 saves; any other code leaves whatever was stored
                        // under that key as it was.
                        if (rst.statusCode == 0) {
                            SettingsManager.getInstance().save(Strings.decode("") + filePath, rst.value, true);
                        }
                    }

                    @Override
                    protected void onSessionFailed() {
                    }

                    @Override
                    protected void onSessionSucceeded() {
                    }
                };
                // open() starts the task; its failure and success handlers are empty, so the
                // caller gets no signal either way.
                st.open();
            }

            @Override
            public void onQueryAccountError(Account2 anAccount, String anErrorCode) {

            }
        });
    }

    /**
     * Views are collected in ll first, so a row merge can replace the last one, and are added to
     * chapterListContainer only at the end. currentChapter is handed to every factory, while
     * bookId, chapterId and the download status go into click logs. The result is the trackId of
     * the last entry whose fields were read, even if that entry was later skipped.
     */
    public String buildChapterList(JSONArray jResList, LinearLayout chapterListContainer, int currentChapter, final String bookId, final long chapterId) {

        final LinkedList<View> ll = new LinkedList<>();

        String firstChapterId = null;

        // Each entry has its own try; any throw drops only that entry, keeping the earlier views
        // and the last assigned trackId.
        for (int idx = 0; idx < jResList.length(); idx++) {
            try {

                JSONObject jResObj = jResList.getJSONObject(idx);

                String targetType = jResObj.optString(Strings.decode(""), Strings.decode(""));
                String trackId = jResObj.optString(Strings.decode(""), "");      //绑定埋点ID
                String actionUrl = jResObj.optString(Strings.decode(""), "");    //点击事件
                String layoutMode = jResObj.optString(Strings.decode(""), Strings.decode(""));       //不同的样式
                String primaryFilePath = jResObj.optString(Strings.decode(""), "");
                String secondaryFilePath = jResObj.optString(Strings.decode(""), "");

                firstChapterId = trackId;       //返回最后解析到的 trackId

                // firstChapterId is already updated above, so an entry with no factory still
                // changes the returned id.
                final ItemViewFactory vf = registry.getFactory(targetType);

                if (null == vf) {
                    continue;
                }

                View view = vf.createView(jResObj, chapterListContainer, currentChapter);

                // Extra top spacing applies only between items: a previous view must exist, it
                // must not hold a child with a decoded tag, and this entry must be of one decoded
                // type. The margin is 21 dp, or 25 dp when another field differs from a decoded
                // value.
                if (ll.size() > 0 &&
                        ll.getLast().findViewWithTag(Strings.decode("")) == null &&
                        TextUtils.equals(Strings.decode(""), targetType)) {      //当不断新增列表项时 列表顶行之间距离
                    // The cast assumes the factory gave the view LinearLayout params; other params
                    // throw and the entry is dropped.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    float topMargin = 21.0F;
                    if (!TextUtils.equals(jResObj.optString(Strings.decode("")), Strings.decode(""))) {
                        topMargin = 25.0F;
                    }
                    params.topMargin = DisplayUtils.dpToPx(this.context, topMargin);
                }

                final AbstractBookState thisReader = (AbstractBookState) this.reader.getPageInfo();

                final String mBookGuid = thisReader.getBookUuid();
                final String mBookId = thisReader.getBookId();
                // The status is read while building, so a later click logs the status from build
                // time, not from the moment of the click.
                final String downloadStatus = ((DownloadServiceApi) this.reader).getDownloadStatus(chapterId);

                if (!TextUtils.isEmpty(trackId)) {
                    AutoLogger.getInstance().logViewWithPair(view, Strings.decode(""), trackId);
                }
                // view may be replaced by a row LinearLayout below, so it cannot be captured;
                // clickView keeps the item itself for the listener's TextView check.
                final View clickView = view;

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //展开/收起逻辑
                        if (TextUtils.equals(targetType, Strings.decode(""))) {
                            // The click inverts the reader's paginated flag, and the view ends up
                            // selected exactly when paginated becomes true: if it was true, the
                            // view is unselected and paginated turns false. The callback then
                            // reports the change.
                            boolean isAnimation = reader.isPaginated();
                            v.setSelected(!isAnimation);

                            AutoLogger.getInstance().logClick(v);
                            reader.setPaginated(!isAnimation);
                            listener.onSelectionChanged();
                        }

                        // This block is independent of the toggle above, so a toggle-type entry
                        // that also has a URL does both.
                        if (!TextUtils.isEmpty(actionUrl)) {
                            //记录事件日志
                            Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""), Strings.decode(""), mBookGuid, mBookId, bookId, chapterId, downloadStatus, targetType, actionUrl);

                            // Analytics gets a fixed value for one type whose URL contains a
                            // decoded substring; otherwise it gets the item's visible text if the
                            // item is a TextView, and nothing for other views.
                            if (TextUtils.equals(targetType, Strings.decode("")) && actionUrl.contains(Strings.decode(""))) {
                                Analytics.getInstance().recordValue(Strings.decode(""), Strings.decode(""));
                            } else if (clickView instanceof TextView) {
                                Analytics.getInstance().recordValue(Strings.decode(""), String.valueOf(((TextView) clickView).getText()));
                            }

                            //导出文件获取并缓存
                            if (!TextUtils.isEmpty(primaryFilePath)) {
                                // showUrlPopup is called right after these requests are started,
                                // without waiting for either fetch to finish.
                                fetchAndSaveFile(Strings.decode(""), primaryFilePath);
                            }
                            if (!TextUtils.isEmpty(secondaryFilePath)) {
                                fetchAndSaveFile(Strings.decode(""), secondaryFilePath);
                            }

                            showUrlPopup(actionUrl);
                        }
                    }
                });

                // This must follow setOnClickListener, which makes a view clickable; only the
                // toggle type or entries with an action URL stay clickable.
                view.setClickable(TextUtils.equals(targetType, Strings.decode("")) || !TextUtils.isEmpty(actionUrl) ? true : false);

                // A joined entry merges with the previous view. A LinearLayout last view,
                // including an item that is itself a LinearLayout, receives it as a child; any
                // other last view is wrapped with it in a new horizontal wrap-content row. Entries
                // A, B, C with B and C joined end as one row holding A, B and C. A first entry has
                // nothing to join and stays alone.
                if (TextUtils.equals(layoutMode, Strings.decode(""))) {       //将不同的ViewItem对象连接在一起
                    if (ll.size() > 0) {
                        LinearLayout temp = null;
                        if (ll.getLast() instanceof LinearLayout) {
                            temp = (LinearLayout) ll.getLast();
                            ll.removeLast();
                            temp.addView(view);
                            view = temp;
                        } else {
                            temp = new LinearLayout(this.context);
                            temp.setOrientation(LinearLayout.HORIZONTAL);
                            temp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // Moving the previous view into the row works because no view is
                            // attached to the container until after the loop.
                            temp.addView(ll.getLast());
                            ll.removeLast();
                            temp.addView(view);
                            view = temp;
                        }
                    }
                }

                ll.add(view);
            } catch (Throwable t) {
            }
        }

        // Views are attached in list order and each is then logged, so a merged row is logged as
        // one view.
        for (View it : ll) {
            chapterListContainer.addView(it);
            AutoLogger.getInstance().logView(it);
        }

        return firstChapterId;
    }
}
