/*
 * Each call to display makes the container visible and fills the tool strip with seven fixed tools
 * plus one optional tool. It then pads the tools, attaches the strip to the container and logs a
 * view of the second tool. Clicking the action button records an entry in extras before forwarding
 * to the listener.
 */
package app.reader.core.ui.reading;

import android.view.View;

import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import app.view.autolog.AutoLogger;
import app.reader.core.util.Strings;

public class ReaderToolbarPanel extends BaseToolbar {
    public ReaderToolbarPanel(PageHost host, BaseToolbar.BaseToolbarListener listener) {
        super(host, listener);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                extras.put(Strings.decode(""), Strings.decode(""));
                listener.onActionButtonClicked();
            }
        });
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void display(String title, boolean showTitle, ReaderPanels.DisplayMode visibility) {
        super.display(title, showTitle, visibility);

        container.setVisibility(View.VISIBLE);

        toolStrip.addTool(firstTool);
        toolStrip.addTool(secondTool);
        toolStrip.addTool(thirdTool);
        toolStrip.addTool(fourthTool);
        toolStrip.addTool(fifthTool);
        toolStrip.addTool(sixthTool);
        toolStrip.addTool(seventhTool);

        // The optional tool goes last, and only when hasOptionalTool is true.
        if (hasOptionalTool()) {
            toolStrip.addTool(optionalTool);
        }


        for (int i = 0; i < toolStrip.getToolCount(); i++) {
            // Each tool gets 15dp of right padding, converted to pixels for the current display
            // density.
            toolStrip.getToolView(i).setPadding(0, 0,  DisplayUtils.dipToPx(getContext(), 15.0F), 0);
        }

        toolStrip.setToolsPadding(DisplayUtils.dipToPx(getContext(), 10.0F), 0, DisplayUtils.dipToPx(getContext(), 10.0F), 0);

        container.addView(toolStrip);

        AutoLogger.getInstance().logView(secondTool);
    }
}
