/*
 * Lists the user's reading notes, one entry per book, as returned by the cloud note manager. The
 * first activation logs an event and runs a cloud query flagged as manual; later activations only
 * reload the adapter. Each query result replaces the notes list and asks the adapter to load it,
 * and an error puts the adapter into its error state. While the page is attached it listens for
 * per-book annotation counts. An updated book moves to the top of the list, or is dropped when its
 * count reaches zero. Tapping a row opens a detail page for that note and the matching book.
 */
package app.ui.settings;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import app.reader.util.FileFormat;
import app.reader.util.FileFormat.Kind;
import app.reader.core.util.Strings;
import app.core.ui.scroll.AdapterView2;
import app.core.ui.scroll.AdapterView2.ItemClickListener;
import app.reader.ui.widget.BookCoverView;
import app.reader.ui.widget.EmptyView;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.TimeFormatter;
import app.cloud.books.BookNote;
import app.book.model.BookItem;
import app.cloud.books.BookOrderService;
import app.cloud.books.CloudNoteManager;
import app.view.autolog.AutoLogger;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import app.reader.core.ui.ReaderFeature;
import framework.page.BasePage;
import framework.page.PageHost;

public class ReadingNotesView extends BasePage implements CloudNoteManager.NoteCountListener {

    private final NoteSummaryPanel summaryView;
    /**
     * Null before the first result and after onDataCleared; the adapter treats null as an empty
     * list.
     */
    private ArrayList<BookNote> notes;
    private final LoadState.ListViewAdapter notesAdapter = new LoadState.ListViewAdapter(this) {

        @Override
        public View createEmptyView(View contentView, ViewGroup parent) {
            EmptyView emptyView = new EmptyView(ReadingNotesView.this.getContext());
            emptyView.setIcon(DrawableIds.personal__no_note_icon);
            emptyView.setTitle(StringRes.personal__reading_notes_view__empty);
            emptyView.setDescription(StringRes.personal__reading_notes_view__description);

            emptyView.getView().setBackgroundColor(Color.WHITE);
            return emptyView.getView();
        }

        @Override
        protected boolean onRetry() {
            refreshNotes(false);
            return true;
        }

        @Override
        protected void onDataCleared() {
            // Dropping the list makes getItemCount return 0 until the next query fills it.
            notes = null;
        }

        @Override
        public int getItemCount() {
            return notes == null ? 0 : notes.size();
        }

        public BookNote getNote(int index) {
            // Returns null when notes is null or the index is at or past the end.
            return notes != null && notes.size() > index ? notes.get(index) : null;
        }

        @Override
        public View getView(int index, View contentView, ViewGroup parent) {
            if(contentView == null) {
                contentView = LayoutInflater.from(ReadingNotesView.this.getContext()).inflate(LayoutIds.personal__book_reading_note_summary_view, parent, false);
            }
            final BookNote note = getNote(index);
            BookCoverView coverView = (BookCoverView) contentView.findViewById(IdRes.personal__reading_note_item_view__cover);
            TextView titleView = (TextView) contentView.findViewById(IdRes.personal__reading_note_item_view__title);
            TextView authorOrFormatView = (TextView) contentView.findViewById(IdRes.personal__reading_note_item_view__info);

            // One branch loads the cover from the note's URL and shows the author only when
            // present. The other branch shows a format icon and a format label.
            if (note.isDuokanBookNote()){
                coverView.setOnlineCoverUri(note.getBookCoverUrl());
                // The book name is cleared so that no name from a recycled row remains on the
                // cover.
                coverView.setBookName("");
                titleView.setText(note.getTitle());
                if (TextUtils.isEmpty(note.getBookAuthor())){
                    authorOrFormatView.setVisibility(View.GONE);
                }else{
                    authorOrFormatView.setVisibility(View.VISIBLE);
                    authorOrFormatView.setText(note.getBookAuthor());
                }
                coverView.refreshCover();
            }else{
                // The format string is mapped to a Kind; any unmatched value becomes UNSUPPORTED,
                // which still gets its own drawable from FileFormat.
                Kind format = toBookFormat(note.getBookFormat());
                coverView.setCoverForegroundDrawable(ReadingNotesView.this.getResources().getDrawable(FileFormat.getDrawableId(format)));
                titleView.setText(note.getTitle());
                authorOrFormatView.setVisibility(View.VISIBLE);
                // The raw format string, not the mapped Kind, fills the localized format label.
                authorOrFormatView.setText(String.format(ReadingNotesView.this.getContext().getString(StringRes.general__shared__file_format), note.getBookFormat()));
            }
            TextView countView = (TextView) contentView.findViewById(IdRes.personal__reading_note_item_view__count);
            countView.setText(String.valueOf(note.getAnnotationCount()));

            TextView dateView = (TextView) contentView.findViewById(IdRes.personal__reading_note_item_view__date);
            // The last note date, in epoch millis, goes through TimeFormatter and then into the
            // localized date template.
            dateView.setText(String.format(ReadingNotesView.this.getContext().getString(StringRes.personal__reading_note_item_view__date),
                    TimeFormatter.format(ReadingNotesView.this.getContext(), note.getLastDate().getTime())));
            return contentView;
        }

        @Override
        public Object getItem(int index) {
            return getNote(index);
        }

        @Override
        protected void onItemRemoved(int index) {
            refreshNotes(false);
        }
    };
    public ReadingNotesView(PageHost host) {
        super(host);
        summaryView = new NoteSummaryPanel(getContext());
        // The book is looked up by the note's uuid, and the detail page is pushed as a half page
        // through the ReaderFeature obtained from the context.
        summaryView.getNoteSummaryListView().setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(AdapterView2 parent, View view, int position) {
                BookNote note = (BookNote) notesAdapter.getItem(position);
                BookItem bookItem = BookOrderService.getInstance().findBook(note.getBookUuid());
                NoteDetailPage pg = new NoteDetailPage(getContext(), note,bookItem);
                getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(pg, null);
            }
        });
        setContentView(summaryView);
        summaryView.getNoteSummaryListView().setAdapter(notesAdapter);
    }

    private void refreshNotes(final boolean manually){
        // The first argument is always true, and manually passes through from the caller.
        CloudNoteManager.getInstance().queryCloud(true, manually, new CloudNoteManager.QueryCallback() {
            @Override
            public void onResult(BookNote[] notes, boolean noChange) {
                // With noChange the list is still replaced, but loadData runs only if it is
                // non-empty. For example, an unchanged empty result leaves the adapter in whatever
                // state it already had.
                if (noChange){
                    ReadingNotesView.this.notes = new ArrayList<BookNote>(Arrays.asList(notes));
                    if (ReadingNotesView.this.notes.size()>0){
                        notesAdapter.loadData(false);
                    }
                }else{
                    ReadingNotesView.this.notes = new ArrayList<BookNote>(Arrays.asList(notes));
                    notesAdapter.loadData(false);
                }
            }

            @Override
            public void onError(String error) {
                notesAdapter.showError();
            }
        });
    }

    /**
     * The format is compared against pairs of decoded constants, and the first pair that matches
     * decides the Kind. If none matches, the result is UNSUPPORTED.
     */
    private Kind toBookFormat(String bookFormat) {
        if (bookFormat.equals(Strings.decode("")) || bookFormat.equals(Strings.decode(""))) {
            return Kind.EPUB;
        } else if (bookFormat.equals(Strings.decode("")) || bookFormat.equals(Strings.decode(""))) {
            return Kind.TXT;
        } else if (bookFormat.equals(Strings.decode("")) || bookFormat.equals(Strings.decode(""))) {
            return Kind.PDF;
        } else {
            return Kind.UNSUPPORTED;
        }
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        // Only the first activation queries the cloud; after that, returning to the page just
        // reloads the data it already has.
        if (first) {
            AutoLogger.getInstance().log(Strings.decode(""));
            refreshNotes(true);
        } else {
            notesAdapter.reload();
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // The listener is registered on attach and removed on detach, so count updates arrive only
        // while the page is attached.
        CloudNoteManager.getInstance().addListener(this);
    }

    @Override
    public void onCloudAnnotationCountChanged() {
    }

    @Override
    public void onBookCloudAnnotationCountChanged(BookNote book) {
        // Updates that arrive before the first query result are dropped, because there is no list
        // to edit.
        if (book == null || notes == null) return;
        BookNote remove = null;
        // TextUtils.equals is null-safe, so notes without a uuid never match a book that has one.
        for (BookNote note : notes) {
            if (TextUtils.equals(book.getBookUuid(), note.getBookUuid())) {
                remove = note;
                break;
            }
        }
        // Only a book already in the list is changed. With [A, B, C] and an update for B with
        // count 3, the list becomes [B', A, C]; with count 0 it becomes [A, C].
        if (remove != null) {
            notes.remove(remove);
            if (book.getAnnotationCount() > 0) {
                notes.add(0, book);
            }
        }
        // When the list has just emptied, loadData moves the adapter into its empty state, unless
        // it is already there; otherwise reload redraws the current list.
        if (notes.size() == 0 && notesAdapter.getState() != LoadState.Status.EMPTY) {
            notesAdapter.loadData(false);
        } else {
            notesAdapter.reload();
        }
    }

    @Override
    protected void onDetachFromStub() {
        // The listener is removed before the parent detaches.
        CloudNoteManager.getInstance().removeListener(this);
        super.onDetachFromStub();
    }
}
