package app.core.reader.domain.account.oauth;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.book.model.BookItem;
import app.book.model.Note;
import app.pdf.layout.page.OutlineNode;
import app.reader.core.store.api.BookSummary;

/**
 * The Evernote client: signs in through Evernote's app and keeps notes there. Where Evernote's app
 * is not installed, signing in fails; a user who bound Evernote before is signed in.
 */
public class EvernoteService extends OauthHelper {
    public static final String PROVIDER = "evernote";
    static final String EVERNOTE_PACKAGE = "com.evernote";

    public EvernoteService(Context context) {
        super(context);
    }

    @Override
    String getAppPackage() {
        return EVERNOTE_PACKAGE;
    }

    /** The bound user's name, or an error when the user has not bound Evernote and cannot sign in. */
    public void queryAccount(final QueryAccountCallback callback) {
        // A user who is already bound is answered from the stored binding, with no sign-in.
        final SinaAccount bindings = SinaAccount.getInstance();
        if (bindings.isBindAccessToken(context, PROVIDER)) {
            callback.onQueryAccountOk(bindings.getUserName(context, PROVIDER));
            return;
        }
        // onActive must run before oauth; the sign-in goes through Evernote's app.
        onActive();
        oauth(new OauthListener() {
            @Override
            public void onGetUserNameFailed() {
                // Failing to get the user name and failing to sign in are reported the same way.
                callback.onQueryAccountError();
            }

            @Override
            public void onOauthFailed(String message) {
                callback.onQueryAccountError();
            }

            @Override
            public void onOauthSuccess() {
                callback.onQueryAccountOk(bindings.getUserName(context, PROVIDER));
            }
        });
    }

    /** A note's title: the two parts (a book's title and author, or author and intro) on one line. */
    public String makeTitle(String first, String second) {
        // If the second part is empty, the first part stands alone; "Title" and "Author" give
        // "Title - Author".
        return android.text.TextUtils.isEmpty(second) ? first : first + " - " + second;
    }

    /** A book's notes as a note's text: each under its chapter, the marked text and the comment. */
    public String makeContent(BookItem book, HashMap<Note, OutlineNode> markMap, List<Note> markList) {
        // The first line is always the book's title.
        StringBuilder text = new StringBuilder(book.getTitle()).append('\n');
        String chapter = null;
        for (Note note : markList) {
            OutlineNode node = markMap.get(note);
            // A chapter heading is written only when it differs from the last one, so one
            // chapter's notes share one heading. The first note's chapter is always written, since
            // there is no last heading yet. A note with no chapter stays under the last heading.
            if (node != null && !node.getTitle().equals(chapter)) {
                chapter = node.getTitle();
                text.append('\n').append(chapter).append('\n');
            }
            text.append(note.getContentValue()).append('\n');
            // A comment gets its own line, and only if it is not empty.
            if (!android.text.TextUtils.isEmpty(note.getComment())) {
                text.append(note.getComment()).append('\n');
            }
        }
        return text.toString();
    }

    /** A list of books as a note's text: the list's title, author and intro, then each book's title. */
    public String makeContent(String title, String author, String intro, List<BookSummary> books) {
        // The author and intro are joined like a note's title.
        StringBuilder text = new StringBuilder(title).append('\n').append(makeTitle(author, intro)).append('\n');
        for (BookSummary book : books) {
            // Each book's title goes on its own line, and the text ends with no newline.
            text.append('\n').append(book.mBrief.mTitle);
        }
        return text.toString();
    }

    /** Deletes the book's note in Evernote: Evernote's app takes no deletions, so the note stays. */
    public void delete(String id, DeleteCallback callback) {
        // Always reports an error and deletes nothing, whatever the id.
        callback.onDeleteError();
    }

    /** Keeps the text as a note in Evernote, through Evernote's app; without it the note is not kept. */
    public void output(String id, String title, String content, boolean create, UpdateListener listener) {
        // The title becomes the first line of the text sent.
        update(title + "\n" + content, null, id, listener);
    }
}
