/*
 * Opens an EPUB file kept on the device as a paged document. openDocument hands off to
 * createLoadTask, which counts the load, builds a document whose listener supplies no layout over
 * pictures and no certificates, hooks in the caller's state listener, and sets its source from
 * createCacheInfo.
 */
package app.book.model;

import app.document.view.spread.DefaultPageFlow;
import app.document.view.spread.LayoutNode;
import app.document.view.spread.PageDrawableBase;
import app.document.view.spread.ResourceInfo;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;

/** An EPUB file of the device's own on the shelf, opened as the EPUB document. */
public class EpubBookItem extends BookItem {

    protected EpubBookItem(CacheStore store, long id, BookContainerType container, BookSerialType serialType,
                           BookContext payload, boolean local, boolean favorite) {
        super(store, id, container, serialType, payload, local, favorite);
    }

    @Override
    public DocumentModel openDocument(PageLoader loader, PageStateListener listener) {
        return createLoadTask(loader, listener);
    }

    public PageDrawableBase createLoadTask(PageLoader loader, PageStateListener listener) {
        this.loaderCount.incrementAndGet();
        // a book of the device's own: no layers over its pictures, no certificates
        PageDrawableBase document = new PageDrawableBase(new PageDrawableBase.Listener() {
            @Override
            public LayoutNode getLayout(ResourceInfo resource, boolean isNight) {
                return null;
            }

            @Override
            public byte[][] getCerts(String nonce) {
                return null;
            }
        });
        // The caller's listener is wrapped first, so it hears the document's state as soon as the
        // source is set.
        document.addListener(newDocumentListener(listener));
        // When the book's file is gone, createCacheInfo returns null and the document is given a
        // null source.
        document.setSource(createCacheInfo());
        return document;
    }

    @Override
    public final BookType getBookFormat() {
        return BookType.EPUB;
    }

    @Override
    public app.pdf.layout.page.BookContext createCacheInfo() {
        // The source is built only for a file that exists, and it carries just the book's uri.
        if (getBookFile().exists()) {
            final DefaultPageFlow flow = new DefaultPageFlow();
            flow.uri = getBookUri();
            return flow;
        }
        return null;
    }
}
