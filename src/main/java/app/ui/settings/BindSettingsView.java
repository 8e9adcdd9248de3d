/*
 * Builds a settings page from a layout resource, sets the text of its title bar and attaches click
 * listeners to its bind and unbind views.
 */
package app.ui.settings;

import android.view.View;

import framework.page.BasePage;
import framework.page.PageHost;
import app.reader.ui.widget.TitleBar;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

public class BindSettingsView extends BasePage {
    public BindSettingsView(PageHost host) {
        super(host);
        setContentView(LayoutIds.personal__cmread_settings_view);
        // The cast requires the view with this id in the layout to be a TitleBar; the page keeps
        // it in the header field.
        header = (TitleBar) findViewById(IdRes.personal__cmread_settings_view__header);
        header.setLeftTitle(StringRes.personal__cmread_settings_view__title);

        findViewById(IdRes.personal__cmread_settings_view__bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(IdRes.personal__cmread_settings_view__unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    private final TitleBar header;


}
