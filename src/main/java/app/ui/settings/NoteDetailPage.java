/*
 * The page wraps a NotesInfoView subclass whose content comes from BookOrderService. loadPage asks
 * for the notes by the summary's book uuid, flag and name. On success it replaces the view's notes
 * with the returned annotations, reloads the adapter and updates the header; on failure it shows
 * the adapter's error. The header's title and count come from the BookNote passed in. The book is
 * only kept for getBook.
 */
package app.ui.settings;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import app.book.model.BookItem;
import app.cloud.books.BookNote;
import app.cloud.books.BookOrderService;
import app.cloud.books.NoteEntry;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.StringRes;
import app.reader.ui.widget.LoadState;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The notes of one book: the summary's book, its notes fetched from the cloud (each with its
 * colour, date, passage and text) under a header with their count.
 */
public class NoteDetailPage extends BasePage {
    private final BookNote note;
    private final BookItem book;
    private final NotesInfoView notesView;

    public NoteDetailPage(PageHost host, BookNote note, BookItem book) {
        super(host);
        this.note = note;
        this.book = book;
        notesView = new NotesInfoView(host) {
            @Override
            protected void loadPage(int page) {
                // The page number is not passed on: every call asks for all of the book's notes,
                // and success replaces the list.
                BookOrderService.getInstance().queryNotes(NoteDetailPage.this.note.getBookUuid(),
                        NoteDetailPage.this.note.isDuokanBookNote(), NoteDetailPage.this.note.getBookName(),
                        new BookOrderService.NoteQueryCallback() {
                            @Override
                            public void onSucceeded(NoteEntry entry) {
                                // Clearing first keeps repeated loads from adding the same notes
                                // twice.
                                notes.clear();
                                notes.addAll(Arrays.asList(entry.getAnnotations()));
                                adapter().loadData(false);
                                // The header is updated only after the new notes are in place.
                                updateHeader();
                            }

                            @Override
                            public void onFailed(String error) {
                                adapter().showError();
                            }
                        });
            }

            // The count shown is the summary's annotation count, not the number of notes fetched.
            @Override
            protected void initHeaderView(View headerCountView) {
                ((TextView) headerCountView.findViewById(IdRes.personal__notes_info_header_view__count)).setText(String.format(
                        getContext().getString(StringRes.personal__reading_notes_header_view__count), NoteDetailPage.this.note.getAnnotationCount()));
            }

            @Override
            protected String getHeaderViewTitle() {
                // With no note, the view keeps its own inherited title.
                return NoteDetailPage.this.note == null ? super.getHeaderViewTitle() : NoteDetailPage.this.note.getTitle();
            }

            private LoadState.ListViewAdapter adapter() {
                // The list's adapter is cast to LoadState.ListViewAdapter, so the list must hold
                // an adapter of that type.
                return (LoadState.ListViewAdapter) listView.getAdapter();
            }
        };
        setContentView(notesView);
    }

    public BookNote getNote() {
        return note;
    }

    /** The shelf's copy of the book, or null where the shelf has none. */
    public BookItem getBook() {
        return book;
    }

    public NotesInfoView getNotesView() {
        return notesView;
    }
}
