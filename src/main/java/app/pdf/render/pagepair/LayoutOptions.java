package app.pdf.render.pagepair;

import app.pdf.layout.page.LayoutInfo;

public class LayoutOptions extends LayoutInfo {
    public LayoutOptions() {}

    public LayoutOptions(LayoutOptions other) { super(other); }

    @Override
    public LayoutInfo copy() { return new LayoutOptions(this); }
}
