/*
 * Wraps one native hit-test result as a renderer provider for a FlowPageView. The constructor
 * copies the alt text and converts the bounding box to an Android Rect. It builds a PageLayout
 * only when the result carries an alt page. getName returns the alt text, and createRenderer
 * returns that layout or null.
 */
package app.document.view.spread;

import android.graphics.Rect;

import com.duokan.kernel.epublib.DkeHitTestInfo;

import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.TileRenderer;

class FlowPageView$HitTestResult extends RendererProvider {
    final FlowPageView outer;
    public final String altText;
    public final TileRenderer altPage;
    public final Rect boundingBox;
    public final int startIndex;
    public final int endIndex;

    FlowPageView$HitTestResult(FlowPageView _outer, DkeHitTestInfo result, int startIndex, int endIndex) {
        this.outer = _outer;
        this.altText = result.mAltText;
        this.altPage = result.mAltPage != null ? _outer.new PageLayout(result.mAltPage, new FileEntry()) : null;
        this.boundingBox = result.mBoundingBox.toRect();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public String getName() {
        return this.altText;
    }

    @Override
    public TileRenderer createRenderer() {
        return this.altPage;
    }
}
