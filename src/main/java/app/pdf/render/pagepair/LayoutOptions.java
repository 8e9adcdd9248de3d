package app.pdf.render.pagepair;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import app.pdf.layout.page.LayoutInfo;

public class LayoutOptions extends LayoutInfo {
    /** Drawn in place of a page whose layout is not known yet. */
    public Drawable placeholder = new ColorDrawable(Color.TRANSPARENT);
    /** Which edges of the page are its own; a half of a pair keeps only the spread's outer edge. */
    public boolean leftEdge = true;
    public boolean rightEdge = true;
    public boolean centerEdge = true;

    public LayoutOptions() {}

    public LayoutOptions(LayoutOptions other) {
        super(other);
        placeholder = other.placeholder;
        leftEdge = other.leftEdge;
        rightEdge = other.rightEdge;
        centerEdge = other.centerEdge;
    }

    @Override
    public LayoutInfo copy() { return new LayoutOptions(this); }
}
