/*
 * An abstract PageHandle whose subclasses must supply two LayoutNode lists: chapters and
 * footnotes.
 */
package app.document.view.spread;

import java.util.List;

import app.pdf.layout.page.PageHandle;

public abstract class PageSource extends PageHandle {
	public abstract List<LayoutNode> getChapters();
	
	public abstract List<LayoutNode> getFootnotes();
}
