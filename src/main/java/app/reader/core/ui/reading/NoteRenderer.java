package app.reader.core.ui.reading;

import android.graphics.Rect;

import app.pdf.layout.page.RendererProvider;

/** Shows a note of the book (its text, or the engine's layout of it) by the rect it belongs to. */
public interface NoteRenderer {
    void show(Rect target, RendererProvider text);
}
