package app.reader.core.ui;

import app.book.model.BookItem;
import framework.page.BasePage;

/**
 * The reader's main feature, found through the activity's FeatureHost: it shows pages over pages
 * and popups over them, opens links and books, and tells the pages the sizes of the screen's frame.
 */
public interface ReaderFeature {
    /** The frame around the pages: the header's height and room, and the pages' side room, in pixels. */
    final class Theme {
        private final int headerPaddingTop;
        private final int pageHeaderHeight;
        private final int pagePaddingLeft;
        private final int pagePaddingRight;
        private final int pagePaddingBottom;

        public Theme(int headerPaddingTop, int pageHeaderHeight, int pagePaddingLeft, int pagePaddingRight, int pagePaddingBottom) {
            this.headerPaddingTop = headerPaddingTop;
            this.pageHeaderHeight = pageHeaderHeight;
            this.pagePaddingLeft = pagePaddingLeft;
            this.pagePaddingRight = pagePaddingRight;
            this.pagePaddingBottom = pagePaddingBottom;
        }

        /** The room at the top that the system's status bar takes. */
        public int getHeaderPaddingTop() {
            return headerPaddingTop;
        }

        /**
         * The same value as getHeaderPaddingTop.
         */
        public int getPageHeaderPaddingTop() {
            return headerPaddingTop;
        }

        /** A page header's height, with the room at the top. */
        public int getPageHeaderHeight() {
            return pageHeaderHeight;
        }

        public int getPagePaddingLeft() {
            return pagePaddingLeft;
        }

        public int getPagePaddingRight() {
            return pagePaddingRight;
        }

        public int getPagePaddingBottom() {
            return pagePaddingBottom;
        }
    }

    void pushPage(BasePage page);

    /** A page that covers part of the screen; by default pushed as a page. */
    default void pushHalfPage(BasePage page) {
        pushPage(page);
    }

    void pushPageSmoothly(BasePage page, Runnable onDone);

    void showPopup(BasePage popup);

    void showPopupSmoothly(BasePage popup, Runnable onDone);

    /** Opens the link: a web page over the current one. */
    void navigate(String uri, Object args, boolean smoothly, Runnable onDone);

    void openBook(BookItem book);

    /** Opens the book at a position; by default where its reading left off. */
    default void openBook(BookItem book, app.pdf.layout.page.Position position, Runnable onDone) {
        openBook(book);
    }

    Theme getTheme();

    /** Marks the next navigation as a jump out of the current page (the history's way to the store); the frame keeps no such mark by default. */
    default void setJumpFlag() {
    }

    /** Shows a page over the lower part of the screen (a reader's panel); by default as a page over the others. */
    default void pushHalfPageSmoothly(BasePage page, Runnable onDone) {
        pushPageSmoothly(page, onDone);
    }

    /** Shows the mini player over the top activity: an audio book plays on after its page closed. */
    default void showAudioDialog() {
        // With no activity in front, nothing is shown.
        android.app.Activity top = com.duokan.reader.DkApp.get().getTopActivity();
        if (top != null) {
            app.audio.menu.AudioPlayerPage.showAudioDialog(top).show();
        }
    }

    /** Shares the book's store page through the system's share sheet. */
    default void shareBooks(BasePage page, BookItem book) {
        // A null book shares nothing. The link comes from the book's uuid.
        if (book != null) {
            new app.books.reader.services.share.social.sender.ShareSenderBuilder().build(app.privacy.PrivacyManager2.getInstance())
                    .share(book.getTitle(), "", app.api.book.AppConfig.getInstance().getBookUrl(book.getBookUuid()), null, false, "");
        }
    }

    /** A page that chooses the status bar's style; the frame keeps one style, so by default it is not asked. */
    default void addSystemUiConditioner(BasePage page) {
    }

    /** Asks the status bar's style again of the pages that choose it. */
    default void updateSystemUi(boolean smoothly) {
    }

    /** Offers the guest the ways to sign in (the chooser, a dialog: no page); the callback hears the end with null. */
    default void showSignInPanel(final app.pdf.core.callback.ResultCallback<BasePage> onDone) {
        app.login.core.AccountManager.getInstance().queryAccount(new app.login.core.AccountManagerListener() {
            @Override
            public void onQueryAccountOk(app.login.core.Account2 account) {
                // A found account takes the same path as an error, so onDone hears null either
                // way; a null onDone is allowed.
                onQueryAccountError(account, "");
            }

            @Override
            public void onQueryAccountError(app.login.core.Account2 account, String reason) {
                if (onDone != null) {
                    onDone.run(null);
                }
            }
        });
    }
}
