package account.share;

import app.core.ui.scroll.AdEventSource;

/**
 * Dismisses the LoadTask's loading dialog once the preview dialog is shown, so the two never
 * overlap.
 */
class ShareDialogShowListener implements AdEventSource.OnShowListener {
    final LoadTask loadTask;

    ShareDialogShowListener(LoadTask task) {
        loadTask = task;
    }

    @Override
    public void onShow(AdEventSource bookAdDialog) {
        loadTask.dismissLoading();
    }
}
