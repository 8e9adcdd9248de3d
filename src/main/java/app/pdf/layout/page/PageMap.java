package app.pdf.layout.page;

/** 
 * Arrangement of pages in a document.
 */
public abstract class PageMap {
	
	/**
	 * Return count of pages in document.
	 * 
	 * @return pages count
	 */
	public abstract int getPageCount();
	
	/**
	 * Return the page index of the given anchor.
	 * 
	 * @param a anchor being checked
	 * @return page index
	 */
	public abstract int indexOf(Anchor a);

	/**
	 * Return the page at the given index.
	 */
	public abstract BitmapTile getPage(int index);
}
