package app.document.view.spread;

import app.pdf.layout.page.LayoutInfo;

public class FileEntry extends LayoutInfo {
	public String label;
	public boolean enabled;
	
	public FileEntry(){
		label = null;
		enabled = false;
	}
	
	public FileEntry(FileEntry that){
		super(that);
		label = that.label;
		enabled = that.enabled;
	}
	
	@Override
	public LayoutInfo copy() {
		return new FileEntry(this);
	}
}
