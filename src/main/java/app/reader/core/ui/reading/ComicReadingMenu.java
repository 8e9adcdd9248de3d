/*
 * Drives the comic reading menu: the constructor binds the tip, VIP, comment, slide show, options,
 * brightness and download controls, and most clicks hide the menu through hideAndRun before
 * acting. refreshState sets button visibility and state from the current book, reading mode and
 * privilege, and shows the comment count. While the menu is attached it is registered with
 * PageRange, and each book state callback redraws the download icon. updateDownloadIcon shows the
 * button and runs or stops its frame animation based on the book's download task and state.
 */
package app.reader.core.ui.reading;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import app.pdf.core.callback.ResultCallback;
import framework.page.BasePage;
import framework.page.PageHost;
import app.reader.core.ui.ReaderFeature;
import app.privacy.ReaderUtils;
import app.client.reader.stats.Analytics;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.login.core.AccountManagerListener;
import app.book.model.BookContext;
import app.book.model.BookInfoListener;
import app.book.model.BookItem;
import app.book.model.BookItem.ComicMode;
import app.book.model.PageRange;
import app.cloud.books.PrivilegeManager;
import com.app.reader.api.stats.StatsReporter;
import app.view.autolog.AutoLogger;
import app.api.book.AppConfig;
import app.reader.core.util.Strings;
import store.comment.dialog.PageLauncher;
import app.reader.ui.widget.ToastUtil;
import app.store.search.WebPage;
import app.reader.res.AppResources;

class ComicReadingMenu extends PageLoader implements BookInfoListener.Listener {
   
    private final View slideShowButton;
    private final View tipButton;
    private final TextView vipButton;
    private final FrameLayout commentButton;
    private final TextView commentCountView;
    private final ImageView downloadButton;
    /**
     * Taken from the download button's drawable, so the layout must give that button an
     * AnimationDrawable or the cast fails in the constructor.
     */
    private final AnimationDrawable downloadAnimation;
    private final View slideShowOptionsButton;
    private final View optionsButton;
    private final View brightnessButton;
    /**
     * One brightness panel instance is built up front and reused each time the slide show options
     * button is pressed.
     */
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
        // The inherited chapter buttons get comic-specific labels, and the same strings are set as
        // content descriptions for accessibility.
        nextChapterButton.setText(AppResources.StringRes.reading__seek_page_view__comic_next_chapter);
        nextChapterButton.setContentDescription(getString(AppResources.StringRes.reading__seek_page_view__comic_next_chapter));
        prevChapterButton.setText(AppResources.StringRes.reading__seek_page_view__comic_prev_chapter);
        prevChapterButton.setContentDescription(getString(AppResources.StringRes.reading__seek_page_view__comic_prev_chapter));
        // Tip flow: hide the menu, check the account, then open the book's tip page in a popup
        // once a session is available.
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
                                // An empty error message falls back to the no-account string, so
                                // the toast always has text.
                                if (TextUtils.isEmpty(message)) {
                                    str = ComicReadingMenu.this.getResources().getString(AppResources.StringRes.reading__comment_view__tip_no_account);
                                } else {
                                    str = message;
                                }
                                ToastUtil.makeText(ComicReadingMenu.this.getContext(), str, 0).show();
                            }

                            @Override
                            public void onQueryAccountOk(Account2 account2) {
                                // The callback receives a string that becomes part of the book
                                // URL, and the page is then shown as a popup over the reader.
                                ReaderUtils.runOrOpenSession(readingFeature.getBook().getBookId(), "", new ResultCallback() {
                                    public void onResult(String str) {
                                        WebPage webPage = new WebPage(getContext());
                                        webPage.loadUrl(AppConfig.getInstance().getBookUrl(str));
                                        StatsReporter.getInstance().report(Strings.text(""), Strings.text(""), Strings.text(""), true);
                                        getContext().queryFeature(ReaderFeature.class).showPopupSmoothly(webPage, null);
                                    }

                                    // Generic entry point: the result is cast to String and passed
                                    // to onResult, so a value of any other type fails with
                                    // ClassCastException.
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
        // Opens the configured web page as a half page once the menu is hidden.
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideAndRun(new Runnable() {
                    @Override
                    public void run() {
                        WebPage webPage = new WebPage(getContext());
                        webPage.loadUrl(AppConfig.getInstance().getUrl());
                        getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(webPage, null);
                    }
                });
            }
        });
        // Opens the comment page for the current book id after the menu hides.
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().track(Strings.text(""), Strings.text(""));
                hideAndRun(new Runnable() {
                    @Override
                    public void run() {
                        PageLauncher.openPage(getContext(), readingFeature.getBook().getBookId());
                    }
                });
            }
        });
        // The button's selected state, which refreshState syncs with reading mode 2, decides
        // whether this click starts or stops the slide show.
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
        // The options and slide show options buttons show a panel in place instead of hiding the
        // menu first.
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPanel(new ReadingPrefsView(getContext()));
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
        // Starts a download only for a book that is downloadable and not blocked; readingFeature
        // must be a ComicReaderController, or the cast throws ClassCastException.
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
        // Visibility values follow Android's View constants: 0 is VISIBLE, 4 is INVISIBLE and 8 is
        // GONE.
        int i = (bookItem != null && readingFeature.isCommentEnabled()) ? 0 : 8;
        frameLayout.setVisibility(i);
        View view = this.tipButton;
        int i2 = (bookItem != null && readingFeature.isTipEnabled()) ? 0 : 8;
        view.setVisibility(i2);
        // Each branch ends with the VIP button GONE; only the VIP-book branch also changes its
        // text.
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
        // Hidden with INVISIBLE rather than GONE when the slide show has no pages, so it still
        // takes up its space in the layout.
        slideShowButton.setVisibility(readingFeature.getSlideShow().getPageCount() > 0 ? 0 : 4);
        slideShowOptionsButton.setVisibility(readingFeature.inReadingMode(2) ? 0 : 8);
        // Hidden in slide show mode, and on HD builds while the book uses the vertical comic
        // layout.
        optionsButton.setVisibility((readingFeature.inReadingMode(2) || (ReaderEnv.get().forHd() && bookItem != null && bookItem.getBookLayout() == ComicMode.VERTICAL_COMIC)) ? 8 : 0);
        brightnessButton.setVisibility(readingFeature.inReadingMode(2) ? 8 : 0);
        // Counts above 99 show a fixed string; for example 100 shows that string while 42 shows
        // "42".
        if (commentCount > 99) {
            commentCountView.setText(AppResources.StringRes.reading__reading_menu_view__many_comment);
        } else {
            commentCountView.setText("" + commentCount);
        }
        // The download icon is redrawn on every refresh as well as on book state callbacks.
        updateDownloadIcon();
    }
   
    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Registered here and removed in onDetachFromStub, so book state callbacks arrive only
        // while the menu is attached.
        PageRange.getInstance().addListener(this);
    }
   
    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        PageRange.getInstance().removeListener(this);
    }
   
    @Override
    public void onStateChanged(BookItem bookItem) {
        // Callbacks that arrive while reading is closing or before a book is loaded are ignored.
        if (!readingFeature.isClosing()) {
            if (readingFeature.getBook() != null) {
                updateDownloadIcon();
            }
        }
    }
   
    public void refreshVipBadge() {
        try {
            // A view event is logged only while the button is VISIBLE, and any Throwable from the
            // check or the logger is ignored.
            if (vipButton.getVisibility() == 0) {
                AutoLogger.getInstance().logView(vipButton);
            }
        } catch (Throwable th) {
        }
    }
   
    private void updateDownloadIcon() {
        BookItem bookItem = readingFeature.getBook();
        // No book, a book that can't be downloaded, or a blocked download hides the button before
        // any task is checked.
        if (bookItem == null || !bookItem.isDownloadable() || bookItem.isDownloadBlocked()) {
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
            // With no task the button stays visible only when an update is available or the book
            // is downloading or cloud-only.
            if (bookItem.isUpdateAvailable()) {
                downloadButton.setVisibility(View.VISIBLE);
            } else if (bookItem.getBookState() == BookContext.DOWNLOADING || bookItem.getBookState() == BookContext.CLOUD_ONLY) {
                downloadButton.setVisibility(View.VISIBLE);
            } else {
                downloadButton.setVisibility(View.GONE);
            }
            // The animation is stopped and unscheduled only if it is running, so a finished task
            // leaves no frames queued.
            if (downloadAnimation.isRunning()) {
                downloadAnimation.stop();
                downloadAnimation.unscheduleSelf(null);
            }
        }
    }
}
