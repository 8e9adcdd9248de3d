/*
 * Reports an empty page map: no pages, index -1 for every anchor and no bitmap. getPageCount and
 * getPage assert that the owning TilePageScheduler is usable, and LayoutSource returns one from
 * getScheduler.
 */
package app.render.tiles;

import app.reader.core.log.Logger;
import app.pdf.layout.page.Anchor;
import app.pdf.layout.page.BitmapTile;
import app.pdf.layout.page.PageMap;

class EmptyScheduler
extends PageMap
{
    final TilePageScheduler         scheduler;
    
    EmptyScheduler(TilePageScheduler ps) {
        this.scheduler = ps;
    }
    
    @Override
    public int getPageCount() {
        Logger.instance().assertTrue(scheduler.isUsable());
        return 0;
    }
    
	@Override
	public int indexOf(Anchor targetPosition) {
        return -1;
    }
    
    @Override
    public BitmapTile getPage(int zoom) {
        Logger.instance().assertTrue(scheduler.isUsable());
        return null;
    }
}
