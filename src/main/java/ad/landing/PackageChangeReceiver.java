/*
 * Handles two broadcast actions, matched against fixed strings, each carrying a package name in
 * the intent's data URI. For either action, a change to one fixed package first starts an
 * asynchronous reset of installed status on a freshly built ShareSender. The package name is then
 * passed to the package listener of the PdfPageView feature found through the context:
 * onPackageAdded for the first action, onPackageRemoved for the second.
 */
package ad.landing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.reader.core.ui.reading.PdfPageView;
import app.books.reader.services.share.social.sender.ShareSender;
import app.books.reader.services.share.social.sender.ShareSenderBuilder;
import framework.page.FeatureHost;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Built on every broadcast, even when neither action matches and it goes unused.
            final ShareSender launcher = new ShareSenderBuilder().build(PrivacyManager2.getInstance());
            if (TextUtils.equals(action, Strings.decode(""))) {
                if (TextUtils.equals(Strings.decode(""), intent.getData().getSchemeSpecificPart())) {
                    launcher.asyncResetInstalledStatus();
                }
                PdfPageView view = FeatureHost.of(context).queryFeature(PdfPageView.class);
                if (view == null) {
                    // Without a PdfPageView feature the broadcast ends here; the installed-status
                    // reset has already run by this point.
                    return;
                }
                if (view.getPackageListener() != null) {
                    view.getPackageListener().onPackageAdded(intent.getData().getSchemeSpecificPart());
                }
            } else if (TextUtils.equals(action, Strings.decode(""))) {
                if (TextUtils.equals(Strings.decode(""), intent.getData().getSchemeSpecificPart())) {
                    launcher.asyncResetInstalledStatus();
                }
                PdfPageView view = FeatureHost.of(context).queryFeature(PdfPageView.class);
                if (view == null) {
                    return;
                }
                if (view.getPackageListener() != null) {
                    view.getPackageListener().onPackageRemoved(intent.getData().getSchemeSpecificPart());
                }
            }
        } catch (Throwable t) {

        }
    }
}
