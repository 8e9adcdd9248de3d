/*
 * A page map with no content: it reports zero pages, no index for any anchor and no bitmap for any
 * index, and asserts the owning document is usable when counted or asked for a page.
 */
package app.pdf.layout.page;

import app.reader.core.log.Logger;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BitmapTile;
import app.pdf.layout.page.PageMap;

class EmptyChapters extends PageMap {
    final PdfContainer.Document container;

    EmptyChapters(PdfContainer.Document container) {
        this.container = container;
    }

    @Override
    public int getPageCount() {
        Logger.get().assertTrue(container.isUsable());
        return 0;
    }

    @Override
    public int indexOf(Anchor anchor) {
        return -1;
    }

    @Override
    public BitmapTile getPage(int index) {
        Logger.get().assertTrue(container.isUsable());
        return null;
    }
}
