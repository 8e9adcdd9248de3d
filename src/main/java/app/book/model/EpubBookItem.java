package app.book.model;

import android.text.TextUtils;

import app.document.view.spread.DefaultPageFlow;
import app.document.view.spread.LayoutNode;
import app.document.view.spread.PageDrawableBase;
import app.document.view.spread.ResourceInfo;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageStateListener;
import app.pdf.layout.page.PdfElement;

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
        final PageStateListener cacheListener = listener;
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
        document.addListener(new PageStateListener() {
            @Override
            public void onStart(DocumentModel dm) {
                if (!TextUtils.isEmpty(getPendingRevision()) && !getPendingRevision().equals(getRevision())) {
                    EpubBookItem.this.setRevision(getPendingRevision());
                }
                if (cacheListener != null) {
                    cacheListener.onStart(dm);
                }
            }

            @Override
            public void onStartWith(DocumentModel dm, PdfElement element) {
                if (cacheListener != null) {
                    cacheListener.onStartWith(dm, element);
                }
            }

            @Override
            public void onStop(DocumentModel dm) {
                EpubBookItem.this.loaderCount.decrementAndGet();
                if (cacheListener != null) {
                    cacheListener.onStop(dm);
                }
            }

            @Override
            public void onPause(DocumentModel dm) {
                EpubBookItem.this.loaderCount.decrementAndGet();
                if (cacheListener != null) {
                    cacheListener.onPause(dm);
                }
            }

            @Override
            public void onResume(DocumentModel dm) {
                if (cacheListener != null) {
                    cacheListener.onResume(dm);
                }
            }

            @Override
            public void onError(DocumentModel dm) {
                if (cacheListener != null) {
                    cacheListener.onError(dm);
                }
            }

            @Override
            public void onFinish(DocumentModel dm) {
                if (cacheListener != null) {
                    cacheListener.onFinish(dm);
                }
            }
        });
        document.setSource(createCacheInfo());
        return document;
    }

    @Override
    public final BookType getBookFormat() {
        return BookType.EPUB;
    }

    @Override
    public app.pdf.layout.page.BookContext createCacheInfo() {
        if (getBookFile().exists()) {
            final DefaultPageFlow flow = new DefaultPageFlow();
            flow.uri = getBookUri();
            return flow;
        }
        return null;
    }
}
