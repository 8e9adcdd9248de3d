/*
 * Click handler that resumes a paused dictionary download by retrying the task registered under
 * the file path, or shows a no-network toast when offline.
 */
package app.reading.translation;

import android.view.View;

import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.reader.ui.widget.ToastUtil;
import app.api.book.AppConfig;
import app.reader.res.AppResources.StringRes;

class ResumeDownloadListener implements View.OnClickListener {
    final DictListAdapter adapter;
    final String path;

    ResumeDownloadListener(DictListAdapter adapter, String str) {
        this.adapter = adapter;
        path = str;
    }

    @Override
    public void onClick(View v) {
        if (AppConfig.getInstance().isNetworkAvailable()) {
            // The task is found again by path at click time rather than captured when the row was
            // bound.
            DownloadTaskManager.getInstance().retryTask(DownloadTaskManager.getInstance().findTaskById(path));
        } else {
            ToastUtil.makeText(adapter.fragment.getContext(), adapter.fragment.getContext().getString(StringRes.report_no_network_error), 0).show();
        }
    }
}
