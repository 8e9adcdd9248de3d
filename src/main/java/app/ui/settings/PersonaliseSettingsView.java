/*
 * Shows a personalisation page with two toggles, one for ads and one for recommendations, each
 * backed by a flag in the shared Settings. A tap flips that flag, logs the click and redraws both
 * toggles. updateToggles copies the Settings flags into the views' selected state, at construction
 * and again each time the page becomes active.
 */
package app.ui.settings;

import android.view.View;

import framework.page.BasePage;
import framework.page.PageHost;
import app.main.reader.common.config.personal.Settings;
import app.view.autolog.AutoLogger;
import app.reader.ui.widget.TitleBar;
import app.main.res.R;

public class PersonaliseSettingsView extends BasePage {

    private View adToggle;
    private View recommendToggle;

    public PersonaliseSettingsView(PageHost pageHost) {
        super(pageHost);
        setContentView(R.layout.personal__personalise_view);
        TitleBar titleBar = (TitleBar) findViewById(R.id.personal__personalise_view__header);
        titleBar.setLeftTitle(R.string.personal__personal_settings_view__personalise);
        adToggle = findViewById(R.id.personal__personalise_ad);
        recommendToggle = findViewById(R.id.personal__personalise_recommend);

        adToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flip reads the stored flag, not the view's selected state, so Settings stays
                // the source of truth.
                Settings.getInstance().setAdEnabled(!Settings.getInstance().isAdEnabled());
                AutoLogger.getInstance().logClick(v);
                updateToggles();
            }
        });

        recommendToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.getInstance().setRecommendEnabled(!Settings.getInstance().isRecommendEnabled());
                AutoLogger.getInstance().logClick(v);
                updateToggles();
            }
        });

        updateToggles();
    }

    @Override
    protected void onActive(boolean fromTransition) {
        super.onActive(fromTransition);
        // Re-reads Settings when the page returns, so the toggles match flags that may have
        // changed while it was inactive.
        updateToggles();
    }

    private void updateToggles() {
        adToggle.setSelected(Settings.getInstance().isAdEnabled());
        recommendToggle.setSelected(Settings.getInstance().isRecommendEnabled());
    }
}
