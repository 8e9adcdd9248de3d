package app.pdf.layout.page;

/**
 * Marker subclass of Anchor that adds no members of its own.
 */
public abstract class PdfContainer extends Anchor {
}
