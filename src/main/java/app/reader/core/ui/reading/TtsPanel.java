/*
 * Builds a toolbar panel on BaseToolbar that appears in two stages. display() puts the main tools
 * and two mode buttons into container. Tapping either mode button passes 0 or 1 to
 * DisplaySettings, records an extras entry and notifies the listener. It then empties container
 * and shows panelContainer holding toolStrip, which takes over the tools plus optionalTool and
 * seventhTool. Finally it resets optionalTool's layout, locks the tabs and re-selects the palette
 * color before refresh().
 */
package app.reader.core.ui.reading;

import android.view.View;
import android.view.ViewGroup;

import app.book.model.NoteColorPalette;
import app.view.autolog.AutoLogger;
import app.reader.core.util.DisplaySettings;
import app.reader.core.util.Strings;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;

class TtsPanel extends BaseToolbar {

    /**
     * Kept here so the mode-button handlers can report a state change after switching mode.
     */
    private final BaseToolbarListener callback;

    /**
     * Stores the highlighted palette index in the inherited selectedIndex. The handlers set it
     * from the palette's selected color just before refresh().
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public TtsPanel(PageHost context, BaseToolbarListener callback) {
        super(context, callback);
        this.callback = callback;
        firstModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler passes mode 0 and the second passes mode 1; otherwise the two run
                // identical steps.
                DisplaySettings.setMode(0);
                extras.put(Strings.text(""), Strings.text(""));
                // The listener hears of the change before the panel rebuilds itself below.
                TtsPanel.this.callback.onStateChanged();
                container.setVisibility(View.GONE);
                // Clearing container detaches the tool views that display() put there, so they can
                // be handed to toolStrip, since a view may have only one parent.
                container.removeAllViews();
                panelContainer.setVisibility(View.VISIBLE);
                panelContainer.addView(toolStrip);
                // The strip is filled on the first tap only, so later taps reuse its tools, order
                // and padding unchanged.
                if (toolStrip.getToolCount() == 0) {
                    toolStrip.addTool(optionalTool);
                    toolStrip.addTool(secondTool);
                    toolStrip.addTool(firstTool);
                    toolStrip.addTool(seventhTool);
                    toolStrip.addTool(thirdTool);
                    toolStrip.addTool(searchTool);
                    toolStrip.addTool(dictionaryTool);
                    // translateTool is added only when hasSpeakSupport() is true, as in display().
                    if (hasSpeakSupport()) {
                        toolStrip.addTool(translateTool);
                    }
                    AutoLogger.getInstance().logView(secondTool);
                    // Each tool view gets 15dp of right padding, then the strip gets 10dp at its
                    // left and right ends.
                    for (int i = 0; i < toolStrip.getToolCount(); i++) {
                        toolStrip.getToolView(i).setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 15f), 0);
                    }
                    toolStrip.setToolsPadding(DisplayUtils.dpToPx(getContext(), 10f), 0, DisplayUtils.dpToPx(getContext(), 10f), 0);
                }
                showToolbar();
                // One itemParams object is shared by every child of optionalTool from the second
                // on, giving each a -25dp left margin. The first child keeps its own params.
                itemParams.leftMargin = DisplayUtils.dpToPx(getContext(), -25f);
                for (int i = 1; i < optionalTool.getChildCount(); i++) {
                    (optionalTool.getChildAt(i)).setLayoutParams(itemParams);
                }
                // Width is reset to WRAP_CONTENT so optionalTool sizes to its children after their
                // margins change.
                ViewGroup.LayoutParams lps = optionalTool.getLayoutParams();
                lps.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                optionalTool.setLayoutParams(lps);
                // Leaves the panel collapsed, with the four tabs ignoring taps while the strip is
                // shown.
                expanded = false;
                firstTab.setClickable(false);
                secondTab.setClickable(false);
                thirdTab.setClickable(false);
                fourthTab.setClickable(false);
                setSelectedIndex(NoteColorPalette.getInstance().indexOfColor(NoteColorPalette.getInstance().getSelectedColor()));
                refresh();
            }
        });
        // Same steps as the handler above, but it passes mode 1.
        secondModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplaySettings.setMode(1);
                extras.put(Strings.text(""), Strings.text(""));
                TtsPanel.this.callback.onStateChanged();
                container.setVisibility(View.GONE);
                container.removeAllViews();
                panelContainer.setVisibility(View.VISIBLE);
                panelContainer.addView(toolStrip);
                if (toolStrip.getToolCount() == 0) {
                    toolStrip.addTool(optionalTool);
                    toolStrip.addTool(secondTool);
                    toolStrip.addTool(firstTool);
                    toolStrip.addTool(seventhTool);
                    toolStrip.addTool(thirdTool);
                    toolStrip.addTool(searchTool);
                    toolStrip.addTool(dictionaryTool);
                    if (hasSpeakSupport()) {
                        toolStrip.addTool(translateTool);
                    }
                    AutoLogger.getInstance().logView(secondTool);
                    for (int i = 0; i < toolStrip.getToolCount(); i++) {
                        toolStrip.getToolView(i).setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 15f), 0);
                    }
                    toolStrip.setToolsPadding(DisplayUtils.dpToPx(getContext(), 10f), 0, DisplayUtils.dpToPx(getContext(), 10f), 0);
                }
                showToolbar();
                itemParams.leftMargin = DisplayUtils.dpToPx(getContext(), -25f);
                for (int i = 1; i < optionalTool.getChildCount(); i++) {
                    (optionalTool.getChildAt(i)).setLayoutParams(itemParams);
                }
                ViewGroup.LayoutParams lps = optionalTool.getLayoutParams();
                lps.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                optionalTool.setLayoutParams(lps);
                expanded = false;
                firstTab.setClickable(false);
                secondTab.setClickable(false);
                thirdTab.setClickable(false);
                fourthTab.setClickable(false);
                setSelectedIndex(NoteColorPalette.getInstance().indexOfColor(NoteColorPalette.getInstance().getSelectedColor()));
                refresh();
            }
        });
    }

    @Override
    public void display(String tag, boolean notify, ReaderPanels.DisplayMode listener) {
        // The base display runs first, then container is filled. Every view added here must
        // already be detached, which the mode handlers ensure by clearing container.
        super.display(tag, notify, listener);
        // Both branches add the same views in the same order; translateTool is appended only when
        // hasSpeakSupport() is true.
        if (hasSpeakSupport()) {
            container.setVisibility(View.VISIBLE);
            container.addView(secondTool);
            container.addView(firstModeButton);
            container.addView(secondModeButton);
            container.addView(firstTool);
            container.addView(thirdTool);
            container.addView(searchTool);
            container.addView(dictionaryTool);
            container.addView(translateTool);
        } else {
            container.setVisibility(View.VISIBLE);
            container.addView(secondTool);
            container.addView(firstModeButton);
            container.addView(secondModeButton);
            container.addView(firstTool);
            container.addView(thirdTool);
            container.addView(searchTool);
            container.addView(dictionaryTool);
        }
        // secondTool is logged each time the panel is displayed, and again when the strip is first
        // filled.
        AutoLogger.getInstance().logView(secondTool);
    }
}
