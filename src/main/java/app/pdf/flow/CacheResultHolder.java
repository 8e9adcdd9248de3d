package app.pdf.flow;

import app.pdf.layout.page.BookContext;

/**
 * Where a PDF document's content comes from: the uri of its file.
 */
public class CacheResultHolder extends BookContext {
}
