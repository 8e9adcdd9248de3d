/*
 * Builds the About page. It sets the title, shows the current version name followed by the last
 * six digits of the version code, and shows a version description. It then compares the installed
 * version code with the newest known code to decide whether the up-to-date text replaces the
 * update entry. Taps on the update entry are reported to analytics.
 */
package app.ui.settings;

import android.view.View;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import framework.page.BasePage;
import framework.page.PageHost;
import app.reader.core.util.Strings;
import app.main.reader.common.VersionInfo;
import app.reader.ui.widget.TitleBar;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

public class AboutView extends BasePage {

    public AboutView(PageHost host) {
        super(host);

        setContentView(LayoutIds.general__about_view);
        {
            TitleBar titleBar = (TitleBar) findViewById(IdRes.general__about_view__title);
            titleBar.setLeftTitle(StringRes.general__shared__about);
        }

        String currentVersionName = (String) ReaderEnv.get().getVersionName();
        int currentVersionCode = ReaderEnv.get().getVersionCode();
        int newVersionCode = ReaderEnv.get().getNewVersion();

        TextView latestVersionView = (TextView) findViewById(IdRes.general__about_view__already_latest);
        TextView newVersionView = (TextView) findViewById(IdRes.general__about_view__update);
        TextView currentVersionView = (TextView) findViewById(IdRes.general__about_view__current_version);

        // The version code is reduced modulo 1000000 to its last six digits before it is appended
        // after the version name, e.g. 12345678 becomes 345678; the result fills the format
        // string.
        String version = String.format(getString(StringRes.personal__about_view__current_view), currentVersionName
                + Strings.resolve("")
                + ReaderEnv.get().getVersionCode() % 1000000);
        currentVersionView.setText(version);

        String versionName = VersionInfo.describe();
        String latestVersion = Strings.resolve("") + versionName;
        latestVersionView.setText(latestVersion);


        // When the installed code is at least the newest known code (e.g. 120 against 120), the
        // update entry is hidden; otherwise both views keep the visibility the layout gives them.
        if (currentVersionCode >= newVersionCode) {
            latestVersionView.setVisibility(View.VISIBLE);
            newVersionView.setVisibility(View.GONE);
        }
        // The listener is attached even when the update entry has just been hidden.
        newVersionView.setOnClickListener(new AboutViewClickListener(this));
    }
}
