package account.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;

import app.core.ui.scroll.AdEventSource;

import app.api.book.BookInfo;
import app.cloud.books.BookNote;
import app.cloud.books.NoteAnnotation;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * One thing to share (a text with its picture, a store book, a note of a book) and the choice of
 * where to: once active, the page shows the platforms ({@link ShareChoiceView}) in a dialog at the
 * bottom; a pick opens that platform's share dialog ({@link ThirdShareDialog}); a pick or a cancel
 * closes the choice and asks that the page go.
 */
public class ShareContent extends BasePage implements ShareChooser.ShareChoiceListener {
    /** What is shared; the share dialog picks its card and texts by it (and by its order). */
    public enum ShareType {
        TEXT, BITMAP, STATISTICS, COMMENT, NOTE, BOOK, NORMAL
    }

    /** The book (shelf, store or notes) that a share is of, if any. */
    public interface ContentSource {
        Object getContent();
    }

    /** A share's values: its type; its texts (a title, a second line and the quoted text); the book's id, picture and link. */
    public static class ShareInfo {
        public final ShareType type;
        public final String[] args;
        public String bookId = "";
        public Bitmap bitmap;
        public String imageUrl = "";
        public String source = "";

        public ShareInfo(ShareType type, String... args) {
            this.type = type;
            this.args = args;
        }
    }

    final ShareInfo shareInfo;
    private final Object content;
    private final AdEventSource choiceDialog;
    private ThirdShareDialog dialog;

    /** A text, with a picture. */
    public ShareContent(PageHost host, String message, Bitmap icon) {
        // With no picture this is a plain text share. The message fills the third slot (the quoted
        // text), and the title and second line are empty.
        this(host, new ShareInfo(icon == null ? ShareType.TEXT : ShareType.BITMAP, "", "", message), null);
        // This is set after the delegating call because this() has to come first. A null icon
        // leaves the bitmap null.
        shareInfo.bitmap = icon;
    }

    /** A store book with a line about it and the link it is shared with. */
    public ShareContent(PageHost host, String description, BookInfo bookInfo, String refUrl, Bitmap icon) {
        this(host, new ShareInfo(ShareType.BOOK, bookInfo.getTitle(), bookInfo.getAuthorLine(), description), bookInfo);
        shareInfo.bookId = bookInfo.getBookUuid();
        shareInfo.imageUrl = refUrl;
        shareInfo.bitmap = icon;
    }

    /** A note of a book: the note and the sentence it is on. */
    public ShareContent(PageHost host, BookNote bookNote, NoteAnnotation sentence) {
        // Only the bookNote constructor uses this argument order: the note's title, then the
        // sentence's note text, then its sample.
        this(host, new ShareInfo(ShareType.NOTE, bookNote.getTitle(), sentence.getNoteText(), sentence.getSample()), bookNote);
        shareInfo.bookId = bookNote.getBookUuid();
    }

    private ShareContent(PageHost host, ShareInfo shareInfo, Object content) {
        super(host);
        this.shareInfo = shareInfo;
        this.content = content;
        // The page itself listens to the choice view, so a pick or a cancel arrives in onChoiced.
        ShareChoiceView choiceView = new ShareChoiceView(host, this);
        choiceView.setSharePlatforms(ShareChooser.getPlatforms(host));
        setContentView(choiceView);
        choiceDialog = new AdEventSource(host);
        choiceDialog.setContentView(choiceView);
        choiceDialog.setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // The dialog is shown on every activation, not only the first.
        choiceDialog.show();
    }

    @Override
    protected void onDeactive() {
        // The dialog is dismissed before the base class deactivates, so it goes away together with
        // the page.
        choiceDialog.dismiss();
        super.onDeactive();
    }

    @Override
    public void onChoiced(String shareKey) {
        // The dialog is closed first, whether the user picked a platform or cancelled.
        choiceDialog.dismiss();
        if (shareKey != null) {
            // The book is handed over through a ContentSource. For a text share it is null.
            dialog = new ThirdShareDialog(getContext(), getActivity(), shareKey, shareInfo, new ContentSource() {
                @Override
                public Object getContent() {
                    return content;
                }
            }, null);
            dialog.show();
        }
        // The page asks to leave in both cases. The share dialog, once shown, stays reachable
        // through getDialog.
        requestDetach();
    }

    /** The dialog that the pick opened, if any. */
    public ThirdShareDialog getDialog() {
        // This is null until a platform is picked, and it stays null after a cancel.
        return dialog;
    }
}
