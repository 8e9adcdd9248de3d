package app.bookshelf.explorer;

import java.io.File;
import java.util.List;

import app.book.model.BookItem;
import app.book.model.CloudBookDownloader;
import app.privacy.BookOpener;
import app.reader.personal.SurfingGuideHost;
import app.reader.PageNavigator;
import app.core.app.BasePage;
import app.core.app.FeatureHost;
import app.core.app.PageHost;

/**
 * Page hosting the file explorer; both the explorer and the organize page close this page when
 * they finish.
 */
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
        FeatureHost.of(getContext()).queryFeature(PageNavigator.class).pushPageSmoothly(new OrganizeBooksPage(getContext(), new Runnable() {
            @Override
            public void run() {
                requestDetach();
            }
        }), null);
    }

    @Override
    public void openFilePath(String path) {
        // Only the first book loaded from the path is opened; an empty result does nothing.
        List<BookItem> tmpItems = CloudBookDownloader.getInstance().loadBooks(new File[]{new File(path)});
        if (tmpItems.isEmpty()) return;
        getContext().queryFeature(BookOpener.class).openBook(tmpItems.get(0));
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        getContext().queryFeature(SurfingGuideHost.class).onResumeCheck();
    }

    @Override
    protected boolean onBack() {
        // The explorer gets the first chance at back, for example to leave a subfolder, before the
        // page itself is closed.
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
