/*
 * Wraps an arbitrary view as a page item of a ComicPageView so the extra page can take a slot in
 * the page strip.
 */
package app.reader.core.ui.reading;

import android.view.View;

import app.pdf.layout.page.Position;

public class ViewPageItem extends ComicPageView.PageItem {
   
    final ComicPageView outer;
   
    private final View view;
   
    public ViewPageItem(ComicPageView comicPageView, Position position, View view) {
        // The qualified super call is needed because PageItem is an inner class and must be bound
        // to a ComicPageView instance.
        comicPageView.super(position);
        outer = comicPageView;
        this.view = view;
    }
   
    public View getView() {
        return view;
    }
}
