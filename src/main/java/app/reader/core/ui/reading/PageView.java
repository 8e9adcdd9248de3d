package app.reader.core.ui.reading;

/**
 * A view that shows one page of the book; each kind of page is a subclass.
 */
public abstract class PageView {
}
