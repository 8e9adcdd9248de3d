/*
 * Answers the EPUB kernel's callbacks for one page. Certificate requests go to the page's listener
 * under a fresh random UUID, and resource requests are resolved through the listener's normal and
 * alternate layouts. Every layout seen is recorded in the page's per-thread highlight set, and
 * layouts that are not marked first also go into the per-thread bookmark set, which RenderSession
 * later reads back.
 */
package app.document.view.spread;

import com.duokan.kernel.epublib.DkeBook;
import com.duokan.kernel.epublib.DkeResourceDescriptor;
import com.duokan.kernel.epublib.DkeResourceStream;

import java.util.HashSet;
import java.util.UUID;

class BookCallback implements DkeBook.Callback {
    final PageDrawableBase outer;

    BookCallback(final PageDrawableBase outerObj) {
        this.outer = outerObj;
    }


    @Override
    public byte[][] queryCert() {
        final String url = UUID.randomUUID().toString();
        final byte[][] certs = outer.listener.getCerts(url);
        // A null result is still handed back to the kernel after the error is reported.
        if (certs == null) {
            // 需要证书授权但却无法取得证书
            outer.reportError(2);
        }

        return certs;
    }

    @Override
    public DkeResourceStream queryResource(DkeResourceDescriptor resInfo) {
        if (outer.listener == null) return null;

        final ResourceInfo info = new ResourceInfo(resInfo);

        final LayoutNode layout = outer.listener.getLayout(info, false);
        final LayoutNode altLayout = outer.listener.getLayout(info, true);

        // The per-thread sets are created lazily, so the first resource query on each thread
        // starts them empty.
        if (outer.threadHighlights.get() == null) {
            outer.threadHighlights.set(new HashSet<LayoutNode>());
        }
        if (outer.threadBookmarks.get() == null) {
            outer.threadBookmarks.set(new HashSet<LayoutNode>());
        }

        outer.threadHighlights.get().add(layout);
        if (altLayout != null) {
            outer.threadHighlights.get().add(altLayout);
        }

        // The normal layout is tried before the alternate one, and the first that reports isFirst
        // supplies the stream. If neither does, the kernel gets null.
        if (layout.isFirst()) {
            final Cursor2 componentSource = layout.getContent();
            return componentSource != null ? new ResourceStreamAdapter(componentSource) : null;
        } else {
            outer.threadBookmarks.get().add(layout);
        }

        if (altLayout != null) {
            if (altLayout.isFirst()) {
                final Cursor2 componentSource = altLayout.getContent();
                return componentSource != null ? new ResourceStreamAdapter(componentSource) : null;
            } else {
                outer.threadBookmarks.get().add(altLayout);
            }
        }

        return null;
    }
}
