/*
 * Hit item bound to an enclosing FlowPageView; passes the native hit-test info to the
 * outer-qualified HitItem constructor.
 */
package app.document.view.spread;

import com.duokan.kernel.epublib.DkeHitTestInfo;

import app.pdf.layout.page.ExtendedPageItem;

class FlowPageView$HitTestLink extends FlowPageView.HitItem implements ExtendedPageItem {
    final FlowPageView outer;

    FlowPageView$HitTestLink(FlowPageView _outer, DkeHitTestInfo info) {
        _outer.super(info);
        this.outer = _outer;
    }
}
