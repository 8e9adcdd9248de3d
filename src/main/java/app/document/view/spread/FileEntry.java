package app.document.view.spread;

import app.pdf.layout.page.LayoutInfo;

public class FileEntry extends LayoutInfo {
	public String label;
	public boolean enabled;
	/** The page draws no images or other page elements, only its text. */
	public boolean hideContent = false;
	/** The footer's page number: whether it is shown and its format (empty for the default). */
	public boolean showPageNumber = false;
	public String pageNumberFormat = "";
	
	public FileEntry(){
		label = null;
		enabled = false;
	}
	
	public FileEntry(FileEntry that){
		super(that);
		label = that.label;
		enabled = that.enabled;
		hideContent = that.hideContent;
		showPageNumber = that.showPageNumber;
		pageNumberFormat = that.pageNumberFormat;
	}
	
	@Override
	public LayoutInfo copy() {
		return new FileEntry(this);
	}
}
