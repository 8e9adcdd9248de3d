/*
 * Opens a web page on tap. It reloads the bookshelf first, then loads the held LocalizedText's
 * text as the page address and pushes that page through the navigator.
 */
package app.bookshelf.explorer;

import android.view.View;

import framework.page.FeatureHost;
import framework.page.PageHost;
import app.book.model.LocalizedText;
import app.store.search.WebPage;

class WebLinkClickListener implements View.OnClickListener {
    final PullDownView pullDownView;
    final LocalizedText localizedText;

    WebLinkClickListener(PullDownView pullDownView, LocalizedText localizedText) {
        this.pullDownView = pullDownView;
        this.localizedText = localizedText;
    }

    @Override
    public void onClick(View view) {
        this.pullDownView.hideBookshelf();
        WebPage webPage = new WebPage((PageHost) FeatureHost.from(this.pullDownView.getContext()));
        // The text is read at click time, not at construction.
        webPage.loadUrl(this.localizedText.getText());
        this.pullDownView.navigator.pushPageSmoothly(webPage, null);
    }
}
