package app.pdf.layout.page;

/**
 * Data class describing a mark: a match of a search, the text around it and where the match
 * lies in that text.
 */
public class MarkRecord {

	public Range range;
	public String snippetText;
	public int matchStart;
	public int matchEnd;

}
