package app.document.view.spread;

import java.util.List;

import app.pdf.layout.page.PageDrawable;

public abstract class PageSource extends PageDrawable {
	public abstract List<LayoutNode> getChapters();
	
	public abstract List<LayoutNode> getFootnotes();
}
