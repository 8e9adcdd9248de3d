package app.pdf.layout.page;

/**
 * Data class describing a mark.
 */
public class MarkRecord {

	public Selection range;
	public String label;
	public int start;
	public int end;

}
