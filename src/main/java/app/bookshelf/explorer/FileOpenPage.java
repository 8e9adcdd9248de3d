/*
 * A page that hosts a FileExplorerView and serves as its FileOpenHandler. Browsing pushes an
 * OrganizeBooksPage, and opening a path loads that file as books and opens the first one. The
 * explorer view and the organize page each receive a runnable that detaches this page. The
 * SurfingGuideHost feature is notified when the page becomes active and again when it becomes
 * inactive.
 */
package app.bookshelf.explorer;

import java.io.File;
import java.util.List;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.reader.core.ui.ReaderFeature;
import app.reader.personal.SurfingGuideHost;
import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;

public class FileOpenPage extends BasePage implements FileOpenHandler {

    public FileOpenPage(PageHost pageHost) {
        super(pageHost);
        setContentView(new FileExplorerView(getContext(), new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        }));
    }

    @Override
    public void openFileBrowser() {
        FeatureHost.of(getContext()).queryFeature(ReaderFeature.class).pushPageSmoothly(new OrganizeBooksPage(getContext(), new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        }), null);
    }

    @Override
    public void openFilePath(String path) {
        // The file is loaded as a one-element array. If no book comes back, nothing is opened;
        // otherwise only the first item is opened.
        List<BookItem> tmpItems = PageRange.getInstance().loadBooks(new File[]{new File(path)});
        if (tmpItems.isEmpty()) return;
        getContext().queryFeature(ReaderFeature.class).openBook(tmpItems.get(0));
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        getContext().queryFeature(SurfingGuideHost.class).onResumeCheck();
    }

    @Override
    protected boolean onBack() {
        // The explorer view gets the first chance at back; if it consumes the event, the page
        // stays attached.
        if (((FileExplorerView) getContentView()).handleBack()) {
            return true;
        }
        return super.onBack();
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        getContext().queryFeature(SurfingGuideHost.class).refreshState();
    }
}
