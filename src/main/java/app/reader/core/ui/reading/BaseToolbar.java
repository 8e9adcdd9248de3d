package app.reader.core.ui.reading;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import app.reader.res.AppResources;
import app.reader.ui.widget.ArrowPanel;
import app.reader.ui.widget.ArrowScrollBar;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The toolbar over a note of the book: its text as a title where asked, then a strip of tools (edit,
 * copy, share, open, quote, highlight, delete, and the four highlight colours where the note has one
 * of them), in a panel whose arrow points at the note's rects. Each tool tells the listener.
 */
public class BaseToolbar extends BasePage {
    public interface BaseToolbarListener {
        void onClose();

        void onEdit();

        void onCopy();

        void onShare();

        void onOpen();

        void onReference();

        void onHighlight();

        void onDelete();

        void onColor0();

        void onColor1();

        void onColor2();

        void onColor3();

        /** The toolbar's own button closes it. */
        default void onActionButtonClicked() {
            onClose();
        }
    }

    protected final HashMap<String, String> extras = new HashMap<>();
    protected int mode = 0;
    protected int selectedIndex = -1;
    protected final ArrowPanel arrowPanel;
    protected final TextView titleView;
    protected final LinearLayout container;
    protected final ArrowScrollBar toolStrip;
    protected final View firstTool;
    protected final View secondTool;
    protected final View thirdTool;
    protected final View fourthTool;
    protected final View fifthTool;
    protected final View sixthTool;
    protected final View seventhTool;
    protected final LinearLayout optionalTool;
    protected final View actionButton;

    public BaseToolbar(PageHost host, final BaseToolbarListener listener) {
        super(host);
        arrowPanel = new ArrowPanel(getContext());
        arrowPanel.setCenterViewResource(AppResources.LayoutIds.reading__toolbar_view);
        setContentView(arrowPanel);
        View center = arrowPanel.getCenterView();
        titleView = (TextView) center.findViewById(AppResources.IdRes.reading__toolbar_view__title);
        container = (LinearLayout) center.findViewById(AppResources.IdRes.reading__toolbar_view__container);
        actionButton = center.findViewById(AppResources.IdRes.reading__toolbar_view__close);
        toolStrip = new ArrowScrollBar(getContext(), null);
        firstTool = tool(AppResources.StringRes.reading__toolbar_view__edit, v -> listener.onEdit());
        secondTool = tool(AppResources.StringRes.reading__selection_bar_view__copy, v -> listener.onCopy());
        thirdTool = tool(AppResources.StringRes.reading__selection_bar_view__share, v -> listener.onShare());
        fourthTool = tool(AppResources.StringRes.reading__toolbar_view__open, v -> listener.onOpen());
        fifthTool = tool(AppResources.StringRes.reading__toolbar_view__reference, v -> listener.onReference());
        sixthTool = tool(AppResources.StringRes.reading__selection_bar_view__highlight, v -> listener.onHighlight());
        seventhTool = tool(AppResources.StringRes.reading__selection_bar_view__delete, v -> listener.onDelete());
        optionalTool = new LinearLayout(getContext());
        int[] colors = {AppResources.DrawableIds.highlight_color_orange, AppResources.DrawableIds.highlight_color_green,
                AppResources.DrawableIds.highlight_color_blue, AppResources.DrawableIds.highlight_color_purple};
        View.OnClickListener[] picks = {v -> listener.onColor0(), v -> listener.onColor1(), v -> listener.onColor2(), v -> listener.onColor3()};
        for (int i = 0; i < colors.length; i++) {
            View swatch = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.reading__toolbar_view__color, optionalTool, false);
            swatch.setBackgroundResource(colors[i]);
            swatch.setOnClickListener(picks[i]);
            optionalTool.addView(swatch);
        }
    }

    private View tool(int label, View.OnClickListener onClick) {
        TextView tool = (TextView) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.reading__toolbar_view__tool, container, false);
        tool.setText(label);
        tool.setOnClickListener(onClick);
        return tool;
    }

    /** The colour (0 to 3) marked among the colours; another value marks none and leaves the colours out. */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < optionalTool.getChildCount(); i++) {
            optionalTool.getChildAt(i).setSelected(i == index);
        }
    }

    protected boolean hasOptionalTool() {
        return selectedIndex >= 0;
    }

    /**
     * Shows the text as the title where asked (the panel opens: the listener hears onOpened), else
     * without it (onClosed); the tools are laid out again by the subclass.
     */
    public void display(String title, boolean showTitle, ReaderPanels.DisplayMode visibility) {
        release();
        titleView.setText(title);
        titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        if (showTitle) {
            visibility.onOpened();
        } else {
            visibility.onClosed();
        }
    }

    /** Points the panel at the rects, fading in. */
    public void setHighlights(Rect[] rects) {
        arrowPanel.showAt(rects, true, (int) app.core.ui.scroll.DisplayUtils.getAnimDuration(0));
    }

    /** Points the panel at the rects at once. */
    public void resetHighlights(Rect[] rects) {
        arrowPanel.showAt(rects, false, 0);
    }

    /** Takes the tools off the bar (they are laid out again on the next display). */
    public void release() {
        toolStrip.removeAllTools();
        container.removeAllViews();
    }
}
