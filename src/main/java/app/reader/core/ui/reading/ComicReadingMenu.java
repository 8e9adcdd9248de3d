package app.reader.core.ui.reading;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import app.client.core.callback.ResultCallback;
import app.client.core.framework.BasePage;
import app.client.core.framework.FeatureHost;
import app.client.core.framework.PageHost;
import app.client.reader.PopupFeature;
import app.privacy.ReaderUtils;
import app.client.reader.analytics.Analytics;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.AccountManagerListener;
import app.book.model.BookContext;
import app.book.model.BookInfoListener;
import app.client.reader.domain.book.BookItem;
import app.client.reader.domain.book.BookLayout;
import app.book.model.CloudBookDownloader;
import app.cloud.books.PrivilegeManager;
import app.client.reader.domain.stats.StatsReporter;
import app.view.autolog.AutoLogger;
import app.client.reader.domain.store.AppConfig;
import app.client.reader.text.Strings;
import store.comment.dialog.PageLauncher;
import app.reader.ui.widget.ToastUtil;
import app.store.search.WebPage;
import app.client.resources.AppResources;

class ComicReadingMenu extends ReadingMenu implements BookInfoListener.Listener {
   
    private final View slideShowButton;
    private final View tipButton;
    private final TextView vipButton;
    private final FrameLayout commentButton;
    private final TextView commentCountView;
    private final ImageView downloadButton;
    private final AnimationDrawable downloadAnimation;
    private final View slideShowOptionsButton;
    private final View optionsButton;
    private final View brightnessButton;
    private final BasePage popupView;
   
    public ComicReadingMenu(PageHost pageHost) {
        super(pageHost);
        slideShowButton = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view_epub__slide_show);
        tipButton = findViewById(AppResources.IdRes.reading__reading_menu_view__tip);
        vipButton = (TextView) findViewById(AppResources.IdRes.reading__reading_menu_view__vip);
        commentButton = (FrameLayout) findViewById(AppResources.IdRes.reading__reading_menu_view__comment);
        commentCountView = (TextView) findViewById(AppResources.IdRes.reading__reading_menu_view__comment_count);
        downloadButton = (ImageView) findViewById(AppResources.IdRes.reading__reading_menu_view__download);
        downloadAnimation = (AnimationDrawable) downloadButton.getDrawable();
        slideShowOptionsButton = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view__options__slide_show);
        optionsButton = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view__options);
        brightnessButton = findViewById(AppResources.IdRes.reading__reading_menu_bottom_view__brightness);
        popupView = new BrightnessOptionsView(getContext());
        nextChapterButton.setText(AppResources.StringRes.reading__seek_page_view__comic_next_chapter);
        nextChapterButton.setContentDescription(getString(AppResources.StringRes.reading__seek_page_view__comic_next_chapter));
        prevChapterButton.setText(AppResources.StringRes.reading__seek_page_view__comic_prev_chapter);
        prevChapterButton.setContentDescription(getString(AppResources.StringRes.reading__seek_page_view__comic_prev_chapter));
        tipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().track(Strings.text(""), Strings.text(""));
                hideAndRun(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager.getInstance().queryAccount(new AccountManagerListener() {
                            @Override
                            public void onQueryAccountError(Account2 account, String message) {
                                String str;
                                if (TextUtils.isEmpty(message)) {
                                    str = ComicReadingMenu.this.getResources().getString(AppResources.StringRes.reading__comment_view__tip_no_account);
                                } else {
                                    str = message;
                                }
                                ToastUtil.makeText(ComicReadingMenu.this.getContext(), str, 0).show();
                            }

                            @Override
                            public void onQueryAccountOk(Account2 account2) {
                                ReaderUtils.runOrOpenSession(readingFeature.getBook().getBookId(), "", new ResultCallback() {
                                    public void onResult(String str) {
                                        WebPage webPage = new WebPage(FeatureHost.from(getContext()));
                                        webPage.loadUrl(AppConfig.getInstance().buildUrl(str, null));
                                        StatsReporter.getInstance().report(Strings.text(""), Strings.text(""), Strings.text(""), true);
                                        getContext().queryFeature(PopupFeature.class).showPopupSmoothly(webPage, null);
                                    }

                                    @Override
                                    public void run(Object obj) {
                                        onResult((String) obj);
                                    }
                                }, null);
                            }
                        });
                    }
                });
            }
        });
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAndRun(new Runnable() {
                    @Override
                    public void run() {
                        WebPage webPage = new WebPage(FeatureHost.from(getContext()));
                        webPage.loadUrl(AppConfig.getInstance().getUrl());
                        getContext().queryFeature(PopupFeature.class).pushHalfPageSmoothly(webPage, null);
                    }
                });
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().track(Strings.text(""), Strings.text(""));
                hideAndRun(new Runnable() {
                    @Override
                    public void run() {
                        PageLauncher.launch(getContext(), readingFeature.getBook().getBookId());
                    }
                });
            }
        });
        this.slideShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideAndRun(new Runnable() {
                    @Override
                    public void run() {
                        if (!view.isSelected()) {
                            Analytics.getInstance().track(Strings.text(""), Strings.text(""));
                            readingFeature.getSlideShow().start();
                            return;
                        }
                        Analytics.getInstance().track(Strings.text(""), Strings.text(""));
                        readingFeature.getSlideShow().stop();
                    }
                });
            }
        });
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(new PageImage(getContext()));
                Analytics.getInstance().track(Strings.text(""), Strings.text(""));
            }
        });
        slideShowOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(popupView);
                Analytics.getInstance().track(Strings.text(""), Strings.text(""));
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().track(Strings.text(""), Strings.text(""));
                hideAndRun(new Runnable() {
                    @Override
                    public void run() {
                        BookItem bookItem = readingFeature.getBook();
                        if (!bookItem.isDownloadable()) {
                            return;
                        }
                        if (bookItem.isDownloadBlocked()) {
                            return;
                        }
                        ((ComicReaderController) readingFeature).startDownload();
                    }
                });
            }
        });
    }
   
    @Override
    protected View inflateContent() {
        return inflate(AppResources.LayoutIds.reading__reading_menu_view_comic, null);
    }
   
    @Override
    protected void showDefaultPanel() {
        showPanel(new DefaultPanel(getContext()));
    }
   
    @Override
    protected void refreshState() {
        super.refreshState();
        BookItem bookItem = readingFeature.getBook();
        FrameLayout frameLayout = commentButton;
        int i = (bookItem != null && readingFeature.isCommentEnabled()) ? 0 : 8;
        frameLayout.setVisibility(i);
        View view = this.tipButton;
        int i2 = (bookItem != null && readingFeature.isTipEnabled()) ? 0 : 8;
        view.setVisibility(i2);
        if (bookItem != null) {
            if (PrivilegeManager.getInstance().isVip() || !PrivilegeManager.getInstance().isAvailable()) {
                vipButton.setVisibility(8);
            } else if (readingFeature.isVipBook()) {
                vipButton.setText(AppResources.StringRes.reading__reading_menu_view__vip_book);
                vipButton.setVisibility(8);
            } else {
                vipButton.setVisibility(8);
            }
        }
        slideShowButton.setSelected(readingFeature.inReadingMode(2));
        slideShowButton.setVisibility(readingFeature.getSlideShow().getPageCount() > 0 ? 0 : 4);
        slideShowOptionsButton.setVisibility(readingFeature.inReadingMode(2) ? 0 : 8);
        optionsButton.setVisibility((readingFeature.inReadingMode(2) || (ReaderEnv.get().forHd() && readingFeature.getBook().getBookLayout() == BookLayout.VERTICAL_COMIC)) ? 8 : 0);
        brightnessButton.setVisibility(readingFeature.inReadingMode(2) ? 8 : 0);
        if (commentCount > 99) {
            commentCountView.setText(AppResources.StringRes.reading__reading_menu_view__many_comment);
        } else {
            commentCountView.setText("" + commentCount);
        }
        updateDownloadIcon();
    }
   
    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        CloudBookDownloader.getInstance().addListener(this);
    }
   
    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        CloudBookDownloader.getInstance().removeListener(this);
    }
   
    @Override
    public void onStateChanged(BookItem bookItem) {
        if (!readingFeature.isClosing()) {
            if (readingFeature.getBook() != null) {
                updateDownloadIcon();
            }
        }
    }
   
    public void refreshVipBadge() {
        try {
            if (vipButton.getVisibility() == 0) {
                AutoLogger.getInstance().track(vipButton);
            }
        } catch (Throwable th) {
        }
    }
   
    private void updateDownloadIcon() {
        BookItem bookItem = readingFeature.getBook();
        if (!bookItem.isDownloadable() || bookItem.isDownloadBlocked()) {
            downloadButton.setVisibility(View.GONE);
        } else if (bookItem.hasDownloadTask()) {
            downloadButton.setVisibility(View.VISIBLE);
            if (bookItem.isDownloadPaused()) {
                downloadAnimation.stop();
            } else if (bookItem.isDownloadFailed()) {
                downloadAnimation.stop();
            } else {
                downloadAnimation.start();
            }
        } else {
            if (bookItem.isUpdateAvailable()) {
                downloadButton.setVisibility(View.VISIBLE);
            } else if (bookItem.getBookState() == BookContext.DOWNLOADING || bookItem.getBookState() == BookContext.CLOUD_ONLY) {
                downloadButton.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.GONE);
            }
            if (downloadAnimation.isRunning()) {
                downloadAnimation.stop();
                downloadAnimation.unscheduleSelf(null);
            }
        }
    }
}
