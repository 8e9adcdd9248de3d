package app.pdf.layout.page;

/**
 * Selected span of the document.
 */
public abstract class Selection extends Span {

	public abstract Selection intersect(Selection span);

	public abstract Selection union(Selection span);

}
