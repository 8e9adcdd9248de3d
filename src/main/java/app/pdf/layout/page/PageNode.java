/*
 * Abstract PageItem that groups child items, giving access to them by index and mapping two points
 * to a document Range.
 */
package app.pdf.layout.page;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Page item that contains child items.
 */
public abstract class PageNode implements PageItem {

	public abstract PageItem getChild(int index);

	public abstract Range getSpanBetween(Point start, Point end);

	public abstract void setLevel(int level);

	public abstract int getDepth();

	public abstract Rect getContentBounds();

	public abstract int getId();

	public abstract Drawable getIcon();

}
