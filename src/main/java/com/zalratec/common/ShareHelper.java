/*
 * Both share methods build a subject and body with EvernoteService and pass them to send. The
 * first builds them from a book and its notes, the second from a list of book summaries with an
 * author and an intro. send wraps an ACTION_SEND intent of mail type in the system chooser and
 * starts it.
 */
package com.zalratec.common;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.book.model.BookItem;
import app.book.model.Note;
import app.core.reader.domain.account.oauth.EvernoteService;
import app.pdf.layout.page.OutlineNode;
import app.reader.core.store.api.BookSummary;

/** Sends a book's notes, or a list of books, by e-mail: the system's chooser of the mail apps. */
public class ShareHelper {

    public static void share(Context context, BookItem book, HashMap<Note, OutlineNode> markMap, ArrayList<Note> markList) {
        EvernoteService text = new EvernoteService(context);
        send(context, text.makeTitle(book.getTitle(), book.getAuthor()), text.makeContent(book, markMap, markList));
    }

    public static void share(Context context, List<BookSummary> books, String author, String intro) {
        EvernoteService text = new EvernoteService(context);
        // The first argument to makeContent is an empty string, and the trim removes blank space
        // from both ends of the body.
        send(context, text.makeTitle(author, intro), text.makeContent("", author, intro, books).trim());
    }

    private static void send(Context context, String subject, String body) {
        Intent mail = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that handle mail.
        mail.setType("message/rfc822");
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(mail, subject);
        // A context that is not an Activity has no task of its own, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
