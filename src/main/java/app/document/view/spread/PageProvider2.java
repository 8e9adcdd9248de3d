/*
 * Page item that can hand out a LayoutNode, chosen by a boolean flag.
 */
package app.document.view.spread;

import app.pdf.layout.page.PageItem;

public interface PageProvider2 extends PageItem {
    LayoutNode getPage(boolean don);
}
