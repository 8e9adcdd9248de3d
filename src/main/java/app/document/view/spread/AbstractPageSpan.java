package app.document.view.spread;

import app.pdf.layout.page.PageSpan;

/**
 * Base for page spans in this package.
 */
public abstract class AbstractPageSpan extends PageSpan {
}
