/*
 * Click handler for the About page's update entry; it reports each tap to analytics using the
 * page's context.
 */
package app.ui.settings;

import android.view.View;

import app.client.reader.stats.Analytics;

class AboutViewClickListener implements View.OnClickListener {

    final AboutView aboutView;

    AboutViewClickListener(AboutView aboutView) {
        this.aboutView = aboutView;
    }

    @Override
    public void onClick(View v) {
        Analytics.getInstance().report(aboutView.getContext());
    }
}
