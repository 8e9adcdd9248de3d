/*
 * Exports a book's comment notes and session records to the note service once the account query
 * succeeds. Entries are gathered into one list, sorted by start point and linked to outline nodes
 * from the document history. The service then builds a title and content and writes them under the
 * book's UUID. With no entries, the stored note for that UUID is deleted instead.
 */
package app.reader.core.ui.reading;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import app.book.model.BookItem;
import app.book.model.CommentNote;
import app.book.model.Note;
import app.book.model.SessionRecord;
import app.core.reader.domain.account.oauth.EvernoteService;
import app.core.reader.domain.account.oauth.OauthHelper.QueryAccountCallback;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.OutlineNode;

class NotesExporter implements QueryAccountCallback {
    final BookReaderView outer;
    final BookItem book;
    final DocumentModel documentModel;
    final EvernoteService evernoteService;

    NotesExporter(BookReaderView bookReaderView, BookItem bookItem, DocumentModel documentModel, EvernoteService evernoteService) {
        this.outer = bookReaderView;
        this.book = bookItem;
        this.documentModel = documentModel;
        this.evernoteService = evernoteService;
    }

    @Override
    public void onQueryAccountOk(String... strArr) {
        NoteStartComparator r0 = new NoteStartComparator(this);
        Note[] notes = this.book.getNotes();
        SessionRecord[] sessionRecords = this.book.getSessionRecords();
        HashMap<Note, OutlineNode> hashMap = new HashMap<>();
        LinkedList linkedList = new LinkedList();
        // Only CommentNote instances are exported; other note kinds are skipped.
        for (Note note : notes) {
            if (note instanceof CommentNote) {
                linkedList.add(note);
            }
        }
        linkedList.addAll(Arrays.asList(sessionRecords));
        // Collections.sort is stable, so a comment note and a session record with the same start
        // point keep their order, with the comment note first because it was added first.
        Collections.sort(linkedList, r0);
        String bookUuid = this.book.getBookUuid();
        if (linkedList.size() > 0) {
            OutlineNode outlineNode = null;
            // only the first entry under each outline node gets mapped to it
            for (int i = 0; i < linkedList.size(); i++) {
                Note note2 = (Note) linkedList.get(i);
                // The document model is cast to the layout PageRange to reach its history, so this
                // path expects that type.
                OutlineNode findNode = ((app.pdf.layout.page.PageRange) this.documentModel).getHistory().findNodeAt(note2.getStartPoint());
                // An entry is mapped only when its node differs from the last mapped node. Entries
                // with no node are skipped without resetting it. Example: A and B in chapter 1 and
                // C in chapter 2 give A to chapter 1 and C to chapter 2.
                if (findNode != null && findNode != outlineNode) {
                    hashMap.put(note2, findNode);
                    outlineNode = findNode;
                }
            }
            String content = this.evernoteService.makeContent(this.book, hashMap, linkedList);
            String title = this.evernoteService.makeTitle(this.book.getTitle(), this.book.getAuthor());
            this.evernoteService.output(bookUuid, title, content, false, new ExportUpdateListener(this));
            return;
        }
        // Reached only when the book has no comment notes or session records.
        this.evernoteService.delete(bookUuid, new ExportDeleteCallback(this));
    }

    @Override
    public void onQueryAccountError() {
    }
}
