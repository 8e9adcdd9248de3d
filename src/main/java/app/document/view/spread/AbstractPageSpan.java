/*
 * Page span base type that also serves as a document item.
 */
package app.document.view.spread;

import app.document.view.layout.page.DocumentItem;
import app.pdf.layout.page.PageSpan;

public abstract class AbstractPageSpan extends PageSpan implements DocumentItem {
}
