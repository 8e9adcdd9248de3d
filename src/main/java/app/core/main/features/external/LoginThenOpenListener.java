/*
 * Click handler that opens a stored URI in a required app and installs that app first if it is
 * missing. An installed app leads straight to checkAndOpen. Otherwise a market download is
 * requested, tagged with the source, and checkAndOpen runs only when the download succeeds. A
 * failed download shows a network-error toast. A null URI shows a toast instead of launching
 * anything.
 */
package app.core.main.features.external;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.duokan.reader.DkApp;

import app.privacy.ActivityUtils;
import app.reader.core.util.Strings;
import ad.landing.MarketDownloadListener;
import ad.landing.MarketDownloadManager;
import ad.landing.PackageChecker;
import app.reader.res.AppResources;

public class LoginThenOpenListener implements View.OnClickListener {

    private final Context context;
    private final Uri openUri;
    private final String source;

    public LoginThenOpenListener(Context context, String source, Uri openUri) {
        this.context = context;
        this.openUri = openUri;
        this.source = source;
    }

    @Override
    public void onClick(View v) {
        if (PackageChecker.isPackageInstalled(context, Strings.get(""))) {
            checkAndOpen();
        } else {
            MarketDownloadManager.getInstance().requestDownload(Strings.get(""), source,
                    new MarketDownloadListener() {
                        @Override
                        public void onSuccess() {
                            checkAndOpen();
                        }

                        @Override
                        public void onFailure() {
                            // Uses the constructor's context, not the top activity used when
                            // opening.
                            Toast.makeText(context, AppResources.StringRes.general__shared__network_error, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    private void checkAndOpen() {
        if (openUri == null) {
            ActivityUtils.showToast(DkApp.get().getTopActivity(), Strings.get(""));
        } else {
            openUri();
        }
    }

    /**
     * The intent names no component, so the system resolves the target from the action and the
     * data URI; it starts from whichever activity is on top at click time.
     */
    private void openUri() {
        Intent intent = new Intent();
        intent.setData(openUri);
        intent.setAction(Strings.get(""));
        ActivityUtils.startActivity(DkApp.get().getTopActivity(), intent);
    }
}
