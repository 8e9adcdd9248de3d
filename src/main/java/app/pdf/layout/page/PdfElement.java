/*
 * Named element holding page selections; cancelled is volatile so writes from other threads become
 * visible.
 */
package app.pdf.layout.page;

public class PdfElement {
	protected boolean finished = false;
	public volatile boolean cancelled = false;
	public String name = "";
	public TextSelection[] pages = {};

	public PdfElement(String name) {
		this.name = name;
	}

	public void markFinished() {
		finished = true;
	}
}
