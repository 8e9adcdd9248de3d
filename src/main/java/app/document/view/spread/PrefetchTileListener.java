/*
 * Tile listener that ignores skipped tiles. When a tile is ready, it passes the bitmap and the
 * extra object, cast to a Bitmap thumbnail, to the outer view's drawPage.
 */
package app.document.view.spread;

import android.graphics.Bitmap;

import app.pdf.layout.page.SpreadCallbacks.TileListener;
import app.pdf.layout.page.Tile;

class PrefetchTileListener implements TileListener {

    final FlowPageView outer;

    PrefetchTileListener(FlowPageView _outer) {
        this.outer = _outer;
    }

    @Override
    public void onTileSkipped(Tile data) {
    }

    @Override
    public void onTileReady(Tile data, Bitmap bmp, Object th) {
        Bitmap thumb = (Bitmap) th;
        this.outer.drawPage(bmp, thumb);
    }
}
