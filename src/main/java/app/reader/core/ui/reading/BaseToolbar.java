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
    /**
     * Each tool has two names, and each name's default calls the other. An implementation must
     * override at least one of each pair, or a tap recurses until StackOverflowError.
     */
    public interface BaseToolbarListener {
        /** The note toolbar's tools (TextSelectionMenu); the selected text's toolbar answers the ones it shows. */
        default void onClose() {
        }

        default void onEdit() {
            onNoteClick();
        }

        default void onCopy() {
            onCopyClick();
        }

        default void onShare() {
            onShareClick();
        }

        default void onOpen() {
        }

        default void onReference() {
        }

        default void onHighlight() {
            onHighlightClick();
        }

        default void onDelete() {
            onDeleteClick();
        }

        default void onColor0() {
            onFirstColorClick();
        }

        default void onColor1() {
            onSecondColorClick();
        }

        default void onColor2() {
            onThirdColorClick();
        }

        default void onColor3() {
            onFourthColorClick();
        }

        /** The toolbar's own button closes it. */
        default void onActionButtonClicked() {
            onClose();
        }

        // The selected text's toolbar (TtsPanel) names the same tools otherwise: each name's default
        // calls the other, so a listener answers under either set.

        default void onNoteClick() {
            onEdit();
        }

        default void onCopyClick() {
            onCopy();
        }

        default void onShareClick() {
            onShare();
        }

        default void onHighlightClick() {
            onHighlight();
        }

        default void onDeleteClick() {
            onDelete();
        }

        default void onFirstColorClick() {
            onColor0();
        }

        default void onSecondColorClick() {
            onColor1();
        }

        default void onThirdColorClick() {
            onColor2();
        }

        default void onFourthColorClick() {
            onColor3();
        }

        /** The search, dictionary and translate tools of the selected text. */
        default void onSearchClick() {
        }

        default void onDictionaryClick() {
        }

        default void onTranslateClick() {
        }

        /** A note style was picked on the selected text's toolbar: the text is highlighted. */
        default void onStateChanged() {
            onHighlightClick();
        }
    }

    /**
     * getEventParams hands this map out live, not copied, so a caller that changes it changes the
     * toolbar's.
     */
    protected final HashMap<String, String> extras = new HashMap<>();
    protected int mode = 0;
    /**
     * -1 marks no colour, and hasOptionalTool is then false.
     */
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
    /** The selected text's tools: a note style each, search, dictionary, translate. */
    protected final View firstModeButton;
    protected final View secondModeButton;
    protected final View searchTool;
    protected final View dictionaryTool;
    protected final View translateTool;
    /** Where the tools go once a note style is picked (the first tools are in the container). */
    protected final LinearLayout panelContainer;
    /** The colours (firstTab to fourthTab) lie over each other until the row is tapped open. */
    protected final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * true means the colour row is open. release sets it back to true, so each display starts with
     * the row open.
     */
    protected boolean expanded = true;
    protected View firstTab;
    protected View secondTab;
    protected View thirdTab;
    protected View fourthTab;
    /**
     * The last rects the panel pointed at, kept so showToolbar can point it again. It is null
     * before the first.
     */
    private Rect[] shownAt = null;
    /**
     * Each swatch's layout params as inflated. refresh restores them when the row opens again.
     */
    private final android.view.ViewGroup.LayoutParams[] colourParams = new android.view.ViewGroup.LayoutParams[4];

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
        firstModeButton = tool(AppResources.StringRes.reading__reading_prefs_view__annotation_style_bubble, null);
        secondModeButton = tool(AppResources.StringRes.reading__reading_prefs_view__annotation_style_note, null);
        searchTool = tool(AppResources.StringRes.reading__toolbar_view__search, v -> listener.onSearchClick());
        dictionaryTool = tool(AppResources.StringRes.reading__selection_bar_view__dict, v -> listener.onDictionaryClick());
        translateTool = tool(AppResources.StringRes.reading__toolbar_view__translate, v -> listener.onTranslateClick());
        panelContainer = new LinearLayout(getContext());
        panelContainer.setVisibility(View.GONE);
        ((android.view.ViewGroup) container.getParent()).addView(panelContainer);
        optionalTool = new LinearLayout(getContext());
        // colors and picks are walked together by index and must stay the same length: swatch i
        // calls onColor i.
        int[] colors = {AppResources.DrawableIds.highlight_color_orange, AppResources.DrawableIds.highlight_color_green,
                AppResources.DrawableIds.highlight_color_blue, AppResources.DrawableIds.highlight_color_purple};
        View.OnClickListener[] picks = {v -> listener.onColor0(), v -> listener.onColor1(), v -> listener.onColor2(), v -> listener.onColor3()};
        for (int i = 0; i < colors.length; i++) {
            // Inflated against optionalTool for its layout params but not attached, then added in
            // order, so child i is colour i.
            View swatch = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.reading__toolbar_view__color, optionalTool, false);
            swatch.setBackgroundResource(colors[i]);
            swatch.setOnClickListener(picks[i]);
            optionalTool.addView(swatch);
        }
        // Runs after all swatches are added. colourParams has four slots, one for each of the four
        // colours.
        for (int i = 0; i < colourParams.length; i++) {
            colourParams[i] = optionalTool.getChildAt(i).getLayoutParams();
        }
        // The tabs are children 0 to 3, the orange, green, blue and purple swatches in that order.
        firstTab = optionalTool.getChildAt(0);
        secondTab = optionalTool.getChildAt(1);
        thirdTab = optionalTool.getChildAt(2);
        fourthTab = optionalTool.getChildAt(3);
        // A tap on the closed colour row opens it.
        optionalTool.setOnClickListener(v -> {
            expanded = true;
            refresh();
        });
    }

    private View tool(int label, View.OnClickListener onClick) {
        // Inflated against the container for its layout params but left unattached. The subclass
        // adds it where it belongs.
        TextView tool = (TextView) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.reading__toolbar_view__tool, container, false);
        tool.setText(label);
        tool.setOnClickListener(onClick);
        return tool;
    }

    /** The colour (0 to 3) marked among the colours; another value marks none and leaves the colours out. */
    public void setSelectedIndex(int index) {
        // Any value is kept. hasOptionalTool is true for every index from 0 up, even one past 3
        // that marks no swatch.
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
        // release comes first, so the last note's tools are gone before the subclass lays out new
        // ones.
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
        // Kept for showToolbar, which points the panel again without fading.
        shownAt = rects;
        getContentView().setVisibility(View.VISIBLE);
        arrowPanel.showAt(rects, true, (int) app.core.ui.scroll.DisplayUtils.getAnimDuration(0));
    }

    /** Points the panel at the rects at once. */
    public void resetHighlights(Rect[] rects) {
        shownAt = rects;
        getContentView().setVisibility(View.VISIBLE);
        arrowPanel.showAt(rects, false, 0);
    }

    /** Takes the tools off the bar (they are laid out again on the next display). */
    public void release() {
        toolStrip.removeAllTools();
        container.removeAllViews();
        panelContainer.removeAllViews();
        panelContainer.setVisibility(View.GONE);
        // expanded goes back to true, so the next display shows the colour row open.
        expanded = true;
    }

    /** Whether some app takes a text to translate (the translate tool shows only then). */
    protected boolean hasSpeakSupport() {
        // ACTION_PROCESS_TEXT with text/plain: an empty result means no installed app takes
        // selected text.
        android.content.Intent translate = new android.content.Intent(android.content.Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        return !getContext().getPackageManager().queryIntentActivities(translate, 0).isEmpty();
    }

    /** Shows the toolbar again where it points (its tools changed). */
    protected void showToolbar() {
        getContentView().setVisibility(View.VISIBLE);
        if (shownAt != null) {
            resetHighlights(shownAt);
        }
    }

    /** Marks the colour picked; the colours take taps only while their row is open. */
    protected void refresh() {
        for (int i = 0; i < optionalTool.getChildCount(); i++) {
            View swatch = optionalTool.getChildAt(i);
            swatch.setSelected(i == selectedIndex);
            // While closed, the swatches take no taps and the row's own click opens it.
            swatch.setClickable(expanded);
            if (expanded) {
                // The params saved at construction come back only as the row opens.
                swatch.setLayoutParams(colourParams[i]);
            }
        }
        optionalTool.setClickable(!expanded);
    }

    /** Hides the toolbar and takes its tools off. */
    public void dismiss() {
        getContentView().setVisibility(View.GONE);
        release();
    }

    /** The statistics the toolbar gathered while shown. */
    public HashMap<String, String> getEventParams() {
        return extras;
    }
}
