package app.pdf.layout.page;

/**
 * Span in the document that an outline node points to.
 */
public abstract class PageLink extends Span {

}
