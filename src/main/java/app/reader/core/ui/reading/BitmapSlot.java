/*
 * Holds one cache slot's index, pending page request, status and bitmap; every new slot starts
 * DIRTY.
 */
package app.reader.core.ui.reading;

import android.graphics.Bitmap;

import app.pdf.layout.page.BitmapPageItem;

public class BitmapSlot {
	final PageBitmapCache cache;
	
	int slotIndex;
	BitmapPageItem request;
	PageBitmapCache.SlotStatus status;
	Bitmap bitmap;

	public BitmapSlot(PageBitmapCache cache) {
		this.cache = cache;
		status = PageBitmapCache.SlotStatus.DIRTY;
	}
}
