package app.ui.settings;

import android.view.View;

import app.main.reader.analytics.Analytics;

class AboutViewClickListener implements View.OnClickListener {

    final AboutView aboutView;

    AboutViewClickListener(AboutView aboutView) {
        this.aboutView = aboutView;
    }

    @Override
    public void onClick(View v) {
        Analytics.get().report(aboutView.getContext());
    }
}
