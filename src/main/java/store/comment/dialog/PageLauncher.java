/*
 * Opens store web pages. createPage picks a URL from a content type, while openPage looks up a
 * book by hash in a session task and pushes the resulting book page as a half page over the
 * reader.
 */
package store.comment.dialog;

import framework.page.BasePage;
import framework.page.PageHost;
import app.reader.core.ui.ReaderFeature;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.api.book.ApiConstants;
import app.api.book.AppConfig;
import com.zalratec.app.books.api.PageContent;
import app.store.search.WebPage;

public class PageLauncher {
	/**
	 * Types 1 and 3 load the detail URL for value, and every other type loads the reader URL.
	 */
	public static BasePage createPage(PageHost host, int contentType, String value) {
		WebPage page = new WebPage(host);
		
		switch (contentType) {
		case 1:
		case 3:
			page.loadUrl(AppConfig.getInstance().getDetailUrl(value));
			break;

		default:
			page.loadUrl(AppConfig.getInstance().getReaderUrl(value));
			break;
		}
		
		return page;
	}
	
	public static void openPage(final PageHost host, final String bookHash) {
		// onSessionTry fills result from the hash lookup, and onSessionSucceeded casts
		// result.value to String to build the book URL. A failed lookup shows nothing.
		new SessionTask(ApiConstants.requestOptions) {
			ValueHolder result = new ValueHolder<>();
			
			@Override
			protected void onSessionTry() throws Exception {
				result = new PageContent(this, null).fetchBookByHash(bookHash);
			}
			
			@Override
			protected void onSessionSucceeded() {
				WebPage webPage = new WebPage(host);
				webPage.loadUrl(AppConfig.getInstance().getBookUrl((String) result.value));
				host.queryFeature(ReaderFeature.class).pushHalfPageSmoothly(webPage, null);
			}
			
			@Override
			protected void onSessionFailed() {
			}
		}.open();
	}
}
