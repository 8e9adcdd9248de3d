package app.reader.core.ui.reading;

import android.view.View;
import android.view.ViewGroup;

import app.book.model.NoteColorPalette;
import app.view.autolog.AutoLogger;
import app.reader.main.util.DisplaySettings;
import app.reader.main.util.Strings;
import app.reader.core.context.PageHost;
import app.core.ui.scroll.DisplayUtils;

class TtsPanel extends BaseToolbar {

    private final BaseToolbarListener callback;

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public TtsPanel(PageHost context, BaseToolbarListener callback) {
        super(context, callback);
        this.callback = callback;
        firstModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplaySettings.setMode(0);
                extras.put(Strings.text(""), Strings.text(""));
                TtsPanel.this.callback.onStateChanged();
                toolsContainer.setVisibility(View.GONE);
                toolsContainer.removeAllViews();
                panelContainer.setVisibility(View.VISIBLE);
                panelContainer.addView(toolBar);
                if (toolBar.getToolCount() == 0) {
                    toolBar.addTool(mainRow);
                    toolBar.addTool(searchButton);
                    toolBar.addTool(noteButton);
                    toolBar.addTool(highlightButton);
                    toolBar.addTool(undoButton);
                    toolBar.addTool(redoButton);
                    toolBar.addTool(printButton);
                    if (hasSpeakSupport()) {
                        toolBar.addTool(speakToolButton);
                    }
                    AutoLogger.getInstance().track(searchButton);
                    for (int i = 0; i < toolBar.getToolCount(); i++) {
                        toolBar.getTool(i).setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 15f), 0);
                    }
                    toolBar.setToolPadding(DisplayUtils.dpToPx(getContext(), 10f), 0, DisplayUtils.dpToPx(getContext(), 10f), 0);
                }
                showToolbar();
                itemParams.leftMargin = DisplayUtils.dpToPx(getContext(), -25f);
                for (int i = 1; i < mainRow.getChildCount(); i++) {
                    (mainRow.getChildAt(i)).setLayoutParams(itemParams);
                }
                ViewGroup.LayoutParams lps = mainRow.getLayoutParams();
                lps.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mainRow.setLayoutParams(lps);
                expanded = false;
                firstTab.setClickable(false);
                secondTab.setClickable(false);
                thirdTab.setClickable(false);
                fourthTab.setClickable(false);
                setSelectedIndex(NoteColorPalette.getInstance().indexOfColor(NoteColorPalette.getInstance().getSelectedColor()));
                refresh();
            }
        });
        secondModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplaySettings.setMode(1);
                extras.put(Strings.text(""), Strings.text(""));
                TtsPanel.this.callback.onStateChanged();
                toolsContainer.setVisibility(View.GONE);
                toolsContainer.removeAllViews();
                panelContainer.setVisibility(View.VISIBLE);
                panelContainer.addView(toolBar);
                if (toolBar.getToolCount() == 0) {
                    toolBar.addTool(mainRow);
                    toolBar.addTool(searchButton);
                    toolBar.addTool(noteButton);
                    toolBar.addTool(highlightButton);
                    toolBar.addTool(undoButton);
                    toolBar.addTool(redoButton);
                    toolBar.addTool(printButton);
                    if (hasSpeakSupport()) {
                        toolBar.addTool(speakToolButton);
                    }
                    AutoLogger.getInstance().track(searchButton);
                    for (int i = 0; i < toolBar.getToolCount(); i++) {
                        toolBar.getTool(i).setPadding(0, 0, DisplayUtils.dpToPx(getContext(), 15f), 0);
                    }
                    toolBar.setToolPadding(DisplayUtils.dpToPx(getContext(), 10f), 0, DisplayUtils.dpToPx(getContext(), 10f), 0);
                }
                showToolbar();
                itemParams.leftMargin = DisplayUtils.dpToPx(getContext(), -25f);
                for (int i = 1; i < mainRow.getChildCount(); i++) {
                    (mainRow.getChildAt(i)).setLayoutParams(itemParams);
                }
                ViewGroup.LayoutParams lps = mainRow.getLayoutParams();
                lps.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                mainRow.setLayoutParams(lps);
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
    public void open(String tag, boolean notify, ReadingMenu.Listener listener) {
        super.open(tag, notify, listener);
        if (hasSpeakSupport()) {
            toolsContainer.setVisibility(View.VISIBLE);
            toolsContainer.addView(menuButton);
            toolsContainer.addView(firstModeButton);
            toolsContainer.addView(secondModeButton);
            toolsContainer.addView(bookmarkButton);
            toolsContainer.addView(contentsButton);
            toolsContainer.addView(zoomButton);
            toolsContainer.addView(brightnessButton);
            toolsContainer.addView(speakPanelButton);
        } else {
            toolsContainer.setVisibility(View.VISIBLE);
            toolsContainer.addView(menuButton);
            toolsContainer.addView(firstModeButton);
            toolsContainer.addView(secondModeButton);
            toolsContainer.addView(bookmarkButton);
            toolsContainer.addView(contentsButton);
            toolsContainer.addView(zoomButton);
            toolsContainer.addView(brightnessButton);
        }
        AutoLogger.getInstance().track(menuButton);
    }
}
