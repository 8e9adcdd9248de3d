package app.pdf.layout.page;

import app.reader.core.log.Logger;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BitmapTile;
import app.pdf.layout.page.PageMap;

class EmptyChapters extends PageMap {
    final PdfContainer container;

    EmptyChapters(PdfContainer container) {
        this.container = container;
    }

    @Override
    public int getEntryCount() {
        Logger.get().assertTrue(container.isOwnerThread());
        return 0;
    }

    @Override
    public int indexOf(Anchor anchor) {
        return -1;
    }

    @Override
    public BitmapTile getEntry(int index) {
        Logger.get().assertTrue(container.isOwnerThread());
        return null;
    }
}
