/*
 * Outline tree node that maps a numeric index to a page position.
 */
package app.document.view.spread;

import app.pdf.layout.page.OutlineTree;
import app.core.domain.document.view.PagePosition;

abstract public class AbstractPosition extends OutlineTree {
    public abstract PagePosition seek(long index);
}
