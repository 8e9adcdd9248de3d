/*
 * Shows a toolbar popup for an existing comment note on a PDF page. show records the note,
 * converts its start-to-end range into highlight rectangles, preselects its color in the toolbar
 * and opens the panel. Each toolbar callback reads the stored annotation, forwards it to the
 * NoteActionListener and closes the popup. Closing the popup tells the reader the menu has closed
 * and releases the toolbar. show must run before any callback that reads annotation, since
 * annotation stays null until then.
 */
package app.reader.core.ui.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import app.book.model.CommentNote;
import app.book.model.NoteColorPalette;
import app.book.model.Note;
import app.pdf.layout.page.PdfContainer;
import app.pdf.layout.page.Range;
import app.pdf.layout.page.PageRange;
import app.core.ui.scroll.AdEventSource;

public class TextSelectionMenu {
    private final PdfPageView reader;
    private final ReaderToolbarPanel menu;
    private AdEventSource popup;
    private CommentNote annotation;
    private Rect[] selectionRects;

    public TextSelectionMenu(Activity context, PdfPageView reader, final NoteActionListener listener) {
        this.reader = reader;
        // popup is assigned after this listener is built, but the callbacks run only after show,
        // when it is set. Close, copy and share do nothing here except dismiss.
        this.menu = new ReaderToolbarPanel(reader.getContext(), new BaseToolbar.BaseToolbarListener() {
            @Override
            public void onClose() {
                popup.dismiss();
            }

            @Override
            public void onEdit() {
                listener.onNoteEdit(annotation);
                popup.dismiss();
            }

            @Override
            public void onCopy() {
                popup.dismiss();
            }

            @Override
            public void onShare() {
                popup.dismiss();
            }

            @Override
            public void onOpen() {
                listener.onNoteClick(annotation);
                popup.dismiss();
            }

            @Override
            public void onReference() {
                // Passes the note's start point and its content text rather than the note itself.
                listener.onReferenceClicked(annotation.getStartPoint(), annotation.getContentValue());
                popup.dismiss();
            }

            @Override
            public void onHighlight() {
                // Forwards the result of copyWith, built with the animator's page renderer,
                // instead of the stored annotation.
                listener.onNoteEdit(annotation.copyWith(reader.getAnimator().getPageRenderer()));
                popup.dismiss();
            }

            @Override
            public void onDelete() {
                listener.onNoteDelete(annotation);
                popup.dismiss();
            }

            @Override
            public void onColor0() {
                // Sets the shared palette's selected index, applies that color to the note and
                // reports the note through onNoteLongClick. The four color callbacks differ only
                // in index 0 to 3.
                NoteColorPalette.getInstance().setColorIndex(0);
                annotation.setColor(NoteColorPalette.getInstance().getSelectedColor());
                listener.onNoteLongClick(annotation);
                popup.dismiss();
            }

            @Override
            public void onColor1() {
                NoteColorPalette.getInstance().setColorIndex(1);
                annotation.setColor(NoteColorPalette.getInstance().getSelectedColor());
                listener.onNoteLongClick(annotation);
                popup.dismiss();
            }

            @Override
            public void onColor2() {
                NoteColorPalette.getInstance().setColorIndex(2);
                annotation.setColor(NoteColorPalette.getInstance().getSelectedColor());
                listener.onNoteLongClick(annotation);
                popup.dismiss();
            }

            @Override
            public void onColor3() {
                NoteColorPalette.getInstance().setColorIndex(3);
                annotation.setColor(NoteColorPalette.getInstance().getSelectedColor());
                listener.onNoteLongClick(annotation);
                popup.dismiss();
            }
        });

        // Dismissal ends the state begun by onMenuOpening in show and releases the toolbar panel.
        popup = new AdEventSource(context) {
            @Override
            public void onDismiss() {
                reader.onMenuClosed();
                menu.release();
            }
        };
        popup.setContentView(menu.getContentView());
        // A click on the panel background closes the popup.
        menu.getContentView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    public void show(Note startNote, View screenPoints) {
        reader.onMenuOpening();
        // The cast fails for any note that is not a CommentNote. The start and end points are cast
        // to PdfContainer to look up the range on the current document.
        this.annotation = (CommentNote) startNote;
        Range range = ((PageRange) this.reader.getDocument()).rangeOf((PdfContainer) startNote.getStartPoint(), (PdfContainer) startNote.getEndPoint());
        this.selectionRects = this.reader.toRects(range);
        // The toolbar's selected swatch is the palette index of the note's current color.
        menu.setSelectedIndex(NoteColorPalette.getInstance().indexOfColor(this.annotation.getColor()));
        menu.display(this.annotation.getContentValue(), false, new ReaderPanels.DisplayMode() {
            @Override
            public void onOpened() {

                popup.show();
                // Both display callbacks show the popup and mark the note's rectangles, or the
                // whole page bounds when the range gave none (null or empty); onOpened sets
                // highlights, while onClosed resets them.
                if (selectionRects != null && selectionRects.length > 0) {
                    menu.setHighlights(selectionRects);
                } else {
                    Rect bounds = reader.getDocument().getLayoutInfo().getBounds();
                    menu.setHighlights(new Rect[]{bounds});
                }


            }

            @Override
            public void onClosed() {
                popup.show();
                if (selectionRects != null && selectionRects.length > 0) {
                    menu.resetHighlights(selectionRects);
                } else {
                    Rect bounds = reader.getDocument().getLayoutInfo().getBounds();
                    menu.resetHighlights(new Rect[]{bounds});
                }
            }

        });
    }
}
