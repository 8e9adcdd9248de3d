package app.ebook.core.host;

import app.privacy.ContentController;
import app.reader.core.lifecycle.PayActivity;

/**
 * An activity that shows one content controller at a time.
 */
public abstract class ManagedActivity extends PayActivity {
    private ContentController contentController;

    public ContentController getContentController() {
        return contentController;
    }

    public void setContentController(ContentController controller) {
        if (contentController != null) {
            unregisterFeature(contentController);
        }
        contentController = controller;
        if (controller != null) {
            registerFeature(controller);
        }
    }

    @Override
    public void onBackPressed() {
        if (contentController != null && contentController.isQuitOnBack()) {
            finish();
            return;
        }
        super.onBackPressed();
    }
}
