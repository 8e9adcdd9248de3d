package app.reader.core.ui.reading;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.Range;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.book.model.CommentNote;
import app.book.model.Note;
import app.book.model.NoteColorPalette;
import app.document.view.spread.EpubDocument;
import app.reader.main.domain.config.prefs.Settings;
import app.reader.res.AppResources;

/**
 * The text selected on the reader's page: a long press selects the text at the point and shows
 * the selection bar by it; the bar's buttons act on that text.
 */
public class SelectionController implements SelectionBarListener {
    /** What the text selection view's toolbar (TextSelectionView) asks of the selected text. */
    public interface Listener {
        void onCopy();

        void onShare();

        void onNote();

        void onHighlight();

        void onSearch();

        void onDictionary();

        void onTranslate();

        void onDelete();

        void onColorSelected(int index);
    }

    /**
     * While a selection shows, it is either in bar or in selectionView; both are null when nothing
     * is selected.
     */
    private final BookReaderView reader;
    private SelectionBar bar = null;
    private Range range = null;
    private String text = null;
    private NotePopup notePopup = null;
    private TextSelectionMenu noteMenu = null;
    private TextSelectionView selectionView = null;
    /** The selection view's toolbar hands its tools here. */
    private final Listener textActions = new Listener() {
        @Override
        public void onCopy() {
            SelectionController.this.onCopy();
        }

        @Override
        public void onShare() {
            SelectionController.this.onShare();
        }

        @Override
        public void onNote() {
            SelectionController.this.onNote();
        }

        @Override
        public void onHighlight() {
            SelectionController.this.onHighlight();
        }

        @Override
        public void onSearch() {
            SelectionController.this.onSearch();
        }

        @Override
        public void onDictionary() {
            SelectionController.this.onDictionary();
        }

        @Override
        public void onTranslate() {
            SelectionController.this.onTranslate();
        }

        @Override
        public void onDelete() {
            SelectionController.this.onDelete();
        }

        @Override
        public void onColorSelected(int index) {
            SelectionController.this.onColorSelected(index);
        }
    };
    /**
     * The note made by this selection's highlight; onDismiss keeps it, so the selection view's
     * Delete and colour can still reach it.
     */
    private CommentNote highlight = null;

    public SelectionController(BookReaderView reader) {
        this.reader = reader;
    }

    /** Selects the text at the point of the page view (the word the page finds there); false where there is none. */
    public boolean selectAt(Point point) {
        PageHandle page = reader.getCurrentTile();
        // With no page, or a page not ready yet, nothing is selected and the previous selection
        // stays.
        if (page == null || !page.isReady()) {
            return false;
        }
        Range found = page.toRange(point);
        // A null or empty range counts as no text.
        String foundText = found == null || found.isEmpty() ? "" : page.textOf(found);
        if (foundText.isEmpty()) {
            return false;
        }
        // The previous selection is dismissed only once new text has been found.
        onDismiss();
        range = found;
        text = foundText;
        // A new selection forgets the last highlight, so Delete cannot reach a note of an earlier
        // one.
        highlight = null;
        if (reader instanceof EpubRenderer || reader instanceof FixedPageController) {
            // An EPUB's or a PDF's text: the selection view, its toolbar pointing at the text selected
            // (a text book's is the selection bar).
            Rect[] rects = reader.toRects(range);
            selectionView = new TextSelectionView(reader.getContext(), textActions);
            selectionView.setHighlightEnabled(true);
            ((android.view.ViewGroup) reader.getPagesView().getPagesFrameView()).addView(selectionView);
            selectionView.show(reader.getPagesView().getPagesFrameView(), point, point);
            // When the range yields no rects, a zero-size rect at the touch point is shown
            // instead.
            selectionView.showSelectionRects(rects.length > 0 ? rects : new Rect[]{new Rect(point.x, point.y, point.x, point.y)});
            return true;
        }
        bar = new SelectionBar(reader.getContext(), this);
        reader.showPanel(bar);
        // The callback holds this bar in a final local, so it acts on this bar even after a later
        // selection replaces the field.
        final SelectionBar shown = bar;
        shown.show(text, false, new ReaderPanels.Callback() {
            @Override
            public void onFinished() {
                // The look-up is done: the bar shows its buttons (a look-up from the bar's
                // dictionary button finds them there).
                if (shown.copyButton.getParent() == null) {
                    shown.line1.addView(shown.copyButton);
                    // The annotation and idea buttons are added only where the bar allows notes.
                    if (shown.canAddNote()) {
                        shown.line1.addView(shown.annotationButton);
                        shown.line1.addView(shown.commentButton);
                    }
                    shown.line1.addView(shown.dictButton);
                    shown.line1.addView(shown.correctButton);
                }
                shown.line1.setVisibility(android.view.View.VISIBLE);
            }
        });
        // The same zero-size rect at the touch point is used when the range yields no rects.
        Rect[] rects = reader.toRects(range);
        bar.showAt(rects.length > 0 ? rects : new Rect[]{new Rect(point.x, point.y, point.x, point.y)});
        return true;
    }

    /**
     * A tap on the text of an idea (a note with text of its own): the idea shows in a bubble by its
     * rect; a tap on the bubble opens the idea in the editor.
     */
    public void showIdea(Note note, Rect target) {
        // One popup is made on first use and reused for every idea.
        if (notePopup == null) {
            notePopup = new NotePopup(reader.getActivity(), reader, null);
        }
        notePopup.showAnnotation(note, target, noteActions);
    }

    /** A tap on a highlight: its menu (note, copy, share, highlight, delete, colours). */
    public void showNoteMenu(Note note) {
        // A new menu is made on each tap; getNoteMenu returns the last one.
        noteMenu = new TextSelectionMenu(reader.getActivity(), reader, noteActions);
        noteMenu.show(note, reader.getPagesView().getPagesFrameView());
    }

    /** The menu of the highlight tapped last. */
    public TextSelectionMenu getNoteMenu() {
        return noteMenu;
    }

    /** The idea editor over a note: what is sent is the note's text, the note keeps its place. */
    private void editNote(final CommentNote note) {
        // A note with no text opens the editor empty.
        new IdeaInputDialog(reader.getContext(), null, note.getContentValue(), note.getText() == null ? "" : note.getText(), true,
                Settings.getInstance().isDefaultPublic(), false, false, "", new IdeaInputListener() {
            @Override
            public void onSubmit(String idea, boolean isPublic) {
                // The note is changed in place, then kept anew over its span.
                note.setText(idea);
                keepNote(note);
            }

            @Override
            public void onDiscard() {
            }
        }).show();
    }

    /** The note (or its copy) takes the place of the book's notes over the same text. */
    private void keepNote(CommentNote note) {
        // Notes are matched by equal start and end points; a note over an overlapping but
        // different span is not replaced.
        List<Note> same = new ArrayList<>();
        for (Note kept : reader.getBook().getNotes()) {
            if (kept.getStartPoint().equals(note.getStartPoint()) && kept.getEndPoint().equals(note.getEndPoint())) {
                same.add(kept);
            }
        }
        // The matches are handed to the book before the note is added.
        reader.getBook().updateAnnotations(same, true);
        reader.getBook().addNotes(Collections.<Note>singletonList(note));
    }

    public NotePopup getNotePopup() {
        return notePopup;
    }

    /** The idea shown in the bubble, tapped: the editor opens with its text; what is sent replaces it. */
    private final NoteActionListener noteActions = new NoteActionListener() {
        @Override
        public void onNoteClick(CommentNote note) {
            editNote(note);
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onTargetClicked(Range target, String s) {
        }

        @Override
        public void onReferenceClicked(app.pdf.layout.page.Anchor reference, String u) {
        }

        @Override
        public CommentNote createNote(Range anchor, String comment, String label, boolean resent) {
            return null;
        }

        /** The note's Note tool: the idea editor; its Highlight tool hands a copy, kept in its place. */
        @Override
        public void onNoteEdit(CommentNote commentNote) {
            // Membership is tested against the book's notes at this moment.
            if (Arrays.asList(reader.getBook().getNotes()).contains(commentNote)) {
                editNote(commentNote);
            } else {
                keepNote(commentNote);
            }
        }

        @Override
        public void onNoteDelete(CommentNote commentNote) {
            reader.getBook().updateAnnotations(Collections.<Note>singletonList(commentNote), true);
        }

        /** A colour picked: the book keeps the note in it. */
        @Override
        public void onNoteLongClick(CommentNote commentNote) {
            keepNote(commentNote);
        }
    };

    /** The range of the text selected; null while none is. */
    public Range getRange() {
        return range;
    }

    public TextSelectionView getSelectionView() {
        return selectionView;
    }

    public String getSelectedText() {
        return text;
    }

    public SelectionBar getBar() {
        return bar;
    }

    @Override
    public void onDismiss() {
        // Each part is torn down only if present; highlight is left as it is.
        if (bar != null) {
            bar.hide();
            bar.requestDetach();
        }
        bar = null;
        if (selectionView != null) {
            selectionView.hide();
            ((android.view.ViewGroup) selectionView.getParent()).removeView(selectionView);
        }
        selectionView = null;
        range = null;
        text = null;
    }

    /** The text selected goes to the clipboard; the bar goes. */
    @Override
    public void onCopy() {
        ClipboardManager clipboard = (ClipboardManager) reader.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has a null label and holds only the text.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        // The dismiss comes after the copy because it clears text.
        onDismiss();
    }

    /** An error in the text is reported where the page shown is, as from the reading menu; the bar goes. */
    @Override
    public void onCorrect() {
        onDismiss();
        // A page index below zero is reported as page 0.
        reader.showPanel(new SendErrorView(reader.getContext(), reader.getBook(),
                EpubDocument.createPosition(0, Math.max(0, reader.getCurrentPageIndex()), 0),
                reader.getString(AppResources.StringRes.reading__send_error_view__category), reader.getTitle(), false));
    }

    /** The text selected is highlighted: a note of the book over it, with its text, in the colour picked last; the bar goes. */
    @Override
    public void onAnnotation() {
        Note note = Note.createComment(null);
        // range and text are read here; the dismiss below would clear them.
        note.setStartPoint(range.getStart());
        note.setEndPoint(range.getEnd());
        note.setContent(text);
        ((CommentNote) note).setColor(NoteColorPalette.getInstance().getSelectedColor());
        // The note is added to the book before highlight points at it.
        reader.getBook().addNotes(Collections.singletonList(note));
        highlight = (CommentNote) note;
        // With the selection view, the selection stays so the highlight can be recoloured or
        // deleted; the bar closes.
        if (selectionView == null) {
            onDismiss();
        }
    }

    // The bar shows no share, delete or colour buttons yet (see the README): these are not
    // reached.

    @Override
    public void onShare() {
    }

    /**
     * The idea editor opens over the text selected (the bar goes); a submitted idea is a note of the
     * book over that text, with the idea as its text. Its public choice is kept for the next one.
     */
    @Override
    public void onComment() {
        // range and text are copied to locals before onDismiss clears them; the dialog's callback
        // uses only the copies.
        final Range selected = range;
        final String quote = text;
        onDismiss();
        // A note is made only on submit; a discard leaves the book unchanged.
        new IdeaInputDialog(reader.getContext(), null, quote, "", true, Settings.getInstance().isDefaultPublic(),
                false, false, "", new IdeaInputListener() {
            @Override
            public void onSubmit(String idea, boolean isPublic) {
                CommentNote note = (CommentNote) Note.createComment(null);
                note.setStartPoint(selected.getStart());
                note.setEndPoint(selected.getEnd());
                note.setContent(quote);
                note.setText(idea);
                reader.getBook().addNotes(Collections.singletonList((Note) note));
            }

            @Override
            public void onDiscard() {
            }
        }).show();
    }

    @Override
    public void onDelete() {
        // The selection view's Delete: the highlight just made comes off the book.
        if (highlight != null) {
            reader.getBook().updateAnnotations(Collections.<Note>singletonList(highlight), true);
            highlight = null;
        }
        onDismiss();
    }

    @Override
    public void onColor0() {
    }

    @Override
    public void onColor1() {
    }

    @Override
    public void onColor2() {
    }

    @Override
    public void onColor3() {
    }

    /** The idea editor over the text selected (the selection view's Note). */
    public void onNote() {
        onComment();
    }

    /** The text selected is highlighted; the selection view stays to recolour or delete it. */
    public void onHighlight() {
        onAnnotation();
    }

    /** The colour is picked for the highlight just made (and the next ones). */
    public void onColorSelected(int index) {
        // The palette takes the index first, so this highlight and later ones use the new colour.
        NoteColorPalette.getInstance().setColorIndex(index);
        if (highlight != null) {
            highlight.setColor(NoteColorPalette.getInstance().getSelectedColor());
            // The recoloured note replaces the book's notes over its span.
            keepNote(highlight);
        }
        // The selection closes after a colour is picked.
        onDismiss();
    }

    /** The text selected is searched for on the web. */
    public void onSearch() {
        // The intent takes text before startForText dismisses the selection and clears it.
        startForText(new android.content.Intent(android.content.Intent.ACTION_WEB_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, text));
    }

    /** The dictionaries' panel opens over the reader. */
    public void onDictionary() {
        onDismiss();
        // The panel is built only to list and open the dictionaries; its dismiss action is empty
        // because the selection is already gone.
        new ReaderPanels(reader.getContext(), () -> { }, reader).openDictionaries();
    }

    /** The text selected goes to an app that translates text. */
    public void onTranslate() {
        // Marked read-only, so the receiving app is not asked to return changed text.
        startForText(new android.content.Intent(android.content.Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_PROCESS_TEXT, text)
                .putExtra(android.content.Intent.EXTRA_PROCESS_TEXT_READONLY, true));
    }

    private void startForText(android.content.Intent intent) {
        onDismiss();
        // When no app handles the intent, nothing opens, but the selection has already been
        // dismissed.
        if (intent.resolveActivity(reader.getContext().getPackageManager()) != null) {
            // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity.
            reader.getContext().startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
