/*
 * Handles a click on an ad view: it records the click, then either starts an app download, resumes
 * one already running, or shows the installed state, updating a label and a progress bar inside
 * that view. The anonymous AdSizeProvider.DownloadListener passed to startDownload captures the
 * label and progress bar found at click time and rewrites them as download events arrive, mostly
 * by posting to the UI thread. AdManager, AdStats and the launcher are told about the click along
 * the way. The whole click runs inside one catch of Throwable, so a failure at any step silently
 * skips the remaining steps.
 */
package ad.landing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import app.reader.common.util.UiThread;
import app.bookshelf.explorer.ProgressBarView;
import app.reader.core.ui.reading.ToolbarLayoutSpec;
import app.reader.ui.widget.ToastUtil;
import app.reader.res.AppResources;
import app.reader.res.AppResources.StringRes;
import app.reader.vendor.PKVendor;

/**
 * Each instance is bound to one ad view and one item; every field is final, so a different item
 * needs a new task.
 */
public class AdImpressionTask implements View.OnClickListener {
  private final View adView;
  private final ItemInfo item;
  private final Context context;
  private final PageAnnotation launcher;
  private final AdStats stats;
  private final AdSizeProvider sizeProvider;
  private final ToolbarLayoutSpec spec;

  public AdImpressionTask(Context context, ItemInfo item, View adView, PageAnnotation launcher, AdStats stats, AdSizeProvider sizeProvider, ToolbarLayoutSpec spec) {
    this.adView = adView;
    this.item = item;
    this.context = context;
    this.launcher = launcher;
    this.stats = stats;
    this.sizeProvider = sizeProvider;
    this.spec = spec;
  }

  @Override
  public void onClick(View view) {
    // The label is found by the id that spec.getMinHeight() returns; it may be null, so most label
    // updates below check it first.
    final TextView textView = (TextView) this.adView.findViewById(this.spec.getMinHeight());
    // While ViewIdleChecker.isIdleForAd reports the label as not idle, clicks are dropped before
    // anything is tracked or counted.
    if (!ViewIdleChecker.isIdleForAd(textView)) {
      return;
    }
    // The progress bar may also be null; it is shown during onProgress and hidden again in
    // onDownloadComplete.
    final ProgressBarView progressBar = (ProgressBarView) this.adView.findViewById(AppResources.IdRes.bookshelf__bottom_banner_ad__download_bg);
    try {
      // Tracking and the skip count happen on every accepted click, whatever state the package is
      // in.
      AdManager.getInstance().trackClick(this.item);
      this.stats.incrementSkips();
      // Three branches: a missing package with no download running starts one; a missing package
      // already downloading only affects level TYPE_TWO items; an installed package just gets the
      // installed label.
      if (!PackageChecker.isPackageInstalled(this.context, this.item.origin)) {
        if (!this.sizeProvider.isDownloading(this.item.origin)) {
          // textView and progressBar are final locals captured by this listener, so its callbacks
          // always update the views found at click time.
          this.sizeProvider.startDownload(this.item, new AdSizeProvider.DownloadListener() {
            @Override
            public void onDownloadStart() {
              // Only the toast is posted; the tracking call and the label change below run on
              // whatever thread delivers this callback.
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  ToastUtil.makeText(DkApp.get(), StringRes.general__shared__start_download, 0).show();
                }
              });
              AdManager.getInstance().trackDownloadStart(item);
              if (textView == null) {
                return;
              }
              textView.setText(spec.getPaddingTop());
            }

            @Override
            public void onProgress(final int progress) {
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  if (progressBar != null) {
                    // The bar is made visible on every update, so it appears with the first
                    // progress value, which is passed straight to setProgress.
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                  }
                }
              });
            }

            @Override
            public void onPending() {

            }

            @Override
            public void onDownloadCancel() {
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  if (textView == null) {
                    return;
                  }
                  // Items of kind 6 with a non-empty tag list get the getPaddingBottom label; all
                  // others get the per-item getItemWidth label. onDownloadFail and onReset make
                  // the same choice.
                  if (item.kind == 6 && item.tags != null && !item.tags.isEmpty()) {
                    textView.setText(spec.getPaddingBottom());
                  } else {
                    textView.setText(spec.getItemWidth(item));
                  }
                  // A duration of 0 is Toast.LENGTH_SHORT.
                  Toast.makeText(DkApp.get(), StringRes.general__ad__download_cancel, 0).show();
                }
              });
            }

            @Override
            public void onDownloadFail() {
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  if (textView == null) {
                    return;
                  }
                  if (item.kind == 6 && item.tags != null && !item.tags.isEmpty()) {
                    textView.setText(spec.getPaddingBottom());
                  } else {
                    textView.setText(spec.getItemWidth(item));
                  }
                  Toast.makeText(DkApp.get(), StringRes.general__ad__download_fail, 0).show();
                }
              });
            }

            @Override
            public void onInstalled() {
              if (textView == null) {
                return;
              }
              // This callback and onReset set the label directly instead of posting it to the UI
              // thread.
              textView.setText(spec.getMaxItems());
            }

            @Override
            public void onReset() {
              if (textView == null) {
                return;
              }
              if (item.kind == 6 && item.tags != null && !item.tags.isEmpty()) {
                textView.setText(spec.getPaddingBottom());
              } else {
                textView.setText(spec.getItemWidth(item));
              }
            }

            @Override
            public void onDownloadComplete() {
              // The null check comes before posting, so no runnable is queued when there is no
              // label.
              if (textView == null) {
                return;
              }
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  textView.setText(spec.getDefaultItemCount());
                  if (progressBar != null) {
                    // The bar is frozen before it is hidden.
                    progressBar.freeze();
                    progressBar.setVisibility(View.GONE);
                  }
                }
              });
            }

            @Override
            public void onDownloadDenied() {
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(DkApp.get(), StringRes.general__shared__download_denied, 0).show();
                  // Same kind 6 test as above, but it picks between the click-to-download and
                  // download strings instead of spec labels.
                  if (item.kind == 6 && item.tags != null && !item.tags.isEmpty()) {
                    textView.setText(StringRes.general__shared__click_download);
                  } else {
                    textView.setText(StringRes.general__shared__download);
                  }
                }
              });
            }

            @Override
            public void onDownloadPaused() {
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  // A paused download shows the resume string; onDownloadResumed restores the
                  // getPaddingTop label used while downloading.
                  textView.setText(StringRes.general__shared__resume);
                }
              });
            }

            @Override
            public void onDownloadResumed() {
              UiThread.post(new Runnable() {
                @Override
                public void run() {
                  textView.setText(spec.getPaddingTop());
                }
              });
            }
          });
          // Retries are counted only when a new download is started, while skips are counted on
          // every click.
          this.stats.incrementRetries();
          // The package is checked again after startDownload; a level TYPE_TWO item gets the
          // in-progress label at once instead of waiting for onDownloadStart.
          if (textView != null && this.item.level == ItemInfo.TYPE_TWO && !PackageChecker.isPackageInstalled(this.context, this.item.origin)) {
            textView.setText(spec.getPaddingTop());
          }
          // When ReaderEnv reports the device is not on MIUI, a notification is shown with the
          // item's sku and the download string joined to its description.
          if (!ReaderEnv.get().onMiui()) {
            PKVendor.get(this.context).showDownloadNotification(this.item.sku, this.context.getResources().getString(StringRes.general__shared__ad_download) + this.item.description, this.item.origin);
          }
        } else if (textView != null && this.item.level == ItemInfo.TYPE_TWO && !PackageChecker.isPackageInstalled(this.context, this.item.origin)) {
          // Reached when the package is missing but a download for its origin is already running;
          // only level TYPE_TWO items with a label get the label set and launcher.resume called.
          textView.setText(spec.getPaddingTop());
          this.launcher.resume(this.item);
        }
      } else if (textView != null) {
        // An installed package shows the getMaxItems label, the same one onInstalled sets.
        textView.setText(spec.getMaxItems());
      }
      // On MIUI the launcher opens the item whenever no download is running for its origin,
      // whichever branch ran above.
      if (ReaderEnv.get().onMiui() && !this.sizeProvider.isDownloading(this.item.origin)) {
        this.launcher.launch(this.item);
      }
      // Both checks are made again rather than reusing earlier results, so prepareDownload runs
      // only if the package is still missing and isDownloading now reports no download.
      if (!PackageChecker.isPackageInstalled(this.context, this.item.origin) && !this.sizeProvider.isDownloading(this.item.origin)) {
        this.sizeProvider.prepareDownload(this.item);
      }
    } catch (Throwable th) {
      // Ignored.
    }
  }
}
