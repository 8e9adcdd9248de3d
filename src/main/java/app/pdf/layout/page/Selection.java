package app.pdf.layout.page;

/**
 * Selected span of the document.
 */
public abstract class Selection extends Range {

	public abstract Selection intersect(Selection span);

	public abstract Selection union(Selection span);

}
