/*
 * Shows a floating toolbar for a text selection in the reader, drawn inside an ArrowPanel that
 * points at the selection's screen rects. The constructor builds every button and the dictionary
 * panel at once. Most button clicks store an entry in recordedValues and then forward to a
 * SelectionBarListener. show() empties both button rows and sets the selected text and the
 * dictionary panel's state, so buttons have to be added to line1 or line2 after it. showAt() or
 * showWithHalfHeight() then places the bar, and hide() removes it. The dictionary panel's open or
 * closed state is kept in a reading preference, which toggleVisibility() writes and show() reads.
 */
package app.reader.core.ui.reading;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.util.HashMap;

import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ResizeLayout;
import app.reader.core.PromptFeature;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.book.model.NoteColorPalette;
import app.reader.ui.widget.ArrowPanel;
import app.reader.ui.widget.ArrowScrollBar;
import app.reader.core.util.DisplaySettings;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

/**
 * Most buttons ending in 2 are separate instances with the same label, icon and action as their
 * twins, so each one can sit in a different row; excerptButton2 differs, with its own icon and
 * label and no click listener.
 */
public class SelectionBar extends BasePage {

    /**
     * Center view of arrowPanel; its max height, set in showBar, limits how far the bar can grow
     * next to the selection.
     */
    protected final ResizeLayout resizeLayout;

    protected final LinearLayout line1;

    protected final LinearLayout line2;

    /**
     * Holds whichever row is on screen: show puts line1 here and switchToLine2 swaps in line2.
     */
    protected final LinearLayout lineVisible;

    /**
     * Hosts the content view of panels (the lookup panel); shown and hidden together with
     * firstLine.
     */
    protected final FrameLayout bottomPanel;

    protected final View firstLine;

    protected final TextView correctButton;

    protected final TextView correctButton2;

    protected final TextView shareButton;

    protected final TextView shareButton2;

    protected final TextView copyButton;

    protected final TextView copyButton2;

    protected final TextView excerptButton;

    protected final TextView excerptButton2;

    /**
     * Inflated group whose child 0 is the icon image and child 1 is a label that carries the
     * current highlight-color drawable.
     */
    protected final ViewGroup commentButton;

    protected final ViewGroup annotationButton;

    protected final TextView dictButton;

    protected final TextView dictButton2;

    /**
     * eudic按钮
     */
    protected final TextView eudicButton;

    protected final TextView eudicButton2;

    protected final TextView deleteButton;

    /**
     * Holds the four color swatches at children 0 to 3; clicking the group expands it, and only
     * after that do the swatches take clicks.
     */
    protected final ViewGroup colorsView;

    protected final View colorView0;

    protected final View colorView1;

    protected final View colorView2;

    protected final View colorView3;

    protected final ImageView commentIcon;

    protected final ImageView annotationIcon;

    private final SelectionBarListener listener;

    protected final ArrowPanel arrowPanel;

    /**
     * Owns the dictionary lookup content shown in bottomPanel, and reports its own dismissal to
     * the listener.
     */
    private final ReaderPanels panels;

    /**
     * Callback from the latest show call, reused when toggleVisibility starts a lookup later.
     */
    private ReaderPanels.Callback callbackHolder;

    /**
     * Rects from the latest showAt or showWithHalfHeight, used by toggleVisibility to size
     * bottomPanel; null until one of those runs.
     */
    private Rect[] selectionRects;

    /**
     * Its tool count and tool views give the positions that are measured and animated when the
     * color row expands.
     */
    protected ArrowScrollBar scrollBar;

    protected LinearLayout.LayoutParams scrollBarParams;
    
    /**
     * 颜色选择是否已展开
     */
    protected boolean colorsExpanded;

    /**
     * Swatch marked as selected when the color row expands.
     */
    protected int selectedColorIndex;

    /**
     * One params object shared by swatches 1 to 3 after expansion, so changing its margin moves
     * every swatch that holds it.
     */
    protected final LinearLayout.LayoutParams subButtonParams;

    /** 
     * 选中的文本
     */
    private String selectedText;

    /**
     * Entries collected on button clicks and state changes, read back by getRecordedValues.
     */
    protected final HashMap<String, String> recordedValues;

    /**
     * Builds the whole view tree up front; the bar stays hidden until showAt or showWithHalfHeight
     * runs.
     */
    public SelectionBar(PageHost pageHost, SelectionBarListener listener) {
        super(pageHost);

        this.colorsExpanded = false;
        this.selectedText = null;
        this.selectionRects = null;
        // The dismiss callback reads listener only when it fires, so assigning listener after this
        // line is fine.
        this.panels = new ReaderPanels(getContext(), new ReaderPanels.OnDismissListener() {
            @Override
            public void onDismiss() {
                SelectionBar.this.listener.onDismiss();
            }
        }, getPageView());
        this.listener = listener;
        this.arrowPanel = new ArrowPanel(getContext());
        // Kept GONE until showBar makes it visible.
        this.arrowPanel.setVisibility(View.GONE);
        setContentView(this.arrowPanel);

        LayoutInflater from = LayoutInflater.from(getContext());

        // 设置arrowPanel
        this.arrowPanel.setCenterViewResource(AppResources.LayoutIds.reading__selection_bar_view);
        this.arrowPanel.setUpArrow(AppResources.DrawableIds.reading__shared__arrow_top);
        this.arrowPanel.setDownArrow(AppResources.DrawableIds.reading__shared__arrow_bottom);
        // Adds 15dp of horizontal margin around the content.
        this.arrowPanel.setContentMargins(DisplayUtils.dpToPx(getContext(), 15.0f), 0, DisplayUtils.dpToPx(getContext(), 15.0f), 0);
        this.scrollBar = new ArrowScrollBar(getContext(), null);

        // -1 is MATCH_PARENT on both axes, and gravity 17 is Gravity.CENTER.
        this.scrollBarParams = new LinearLayout.LayoutParams(-1, -1);
        this.scrollBarParams.gravity = 17;
        this.scrollBar.setLayoutParams(this.scrollBarParams);
        this.scrollBar.setScrollRightResource(AppResources.DrawableIds.general__shared__arrow_right_13dip_ffffff);
        this.scrollBar.setScrollLeftResource(AppResources.DrawableIds.general__shared__arrow_left_13dip_ffffff);
        // The center view exists only after setCenterViewResource, so this cast has to follow it.
        this.resizeLayout = (ResizeLayout) this.arrowPanel.getCenterView();
        
        // 设置宽度
        this.resizeLayout.getLayoutParams().width = Math.min(getResources().getDisplayMetrics().widthPixels, DisplayUtils.dpToPx(getContext(), 360.0f));
        
        // findViewById searches the content set at setContentView, so these lookups must come
        // after it and before setTopIcon, which pads line1 and line2 in reflow mode.
        this.line1 = (LinearLayout) findViewById(AppResources.IdRes.reading__selection_bar_view__line1);
        this.line2 = (LinearLayout) findViewById(AppResources.IdRes.reading__selection_bar_view__line2);
        this.lineVisible = (LinearLayout) findViewById(AppResources.IdRes.reading__selection_bar_view__line_visible);
        this.bottomPanel = (FrameLayout) findViewById(AppResources.IdRes.reading__selection_bar_view__bottom_panel);
        this.firstLine = findViewById(AppResources.IdRes.reading__selection_bar_view__firstline);
        // Inflating with line1 as parent but attach set to false gives the button LinearLayout
        // params without adding it to any row.
        this.correctButton = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.correctButton, AppResources.DrawableIds.icon_hignlight_recovery);
        this.correctButton2 = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.correctButton2, AppResources.DrawableIds.icon_hignlight_recovery);
        this.shareButton = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.shareButton, AppResources.DrawableIds.icon_hignlight_share);
        this.excerptButton2 = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.excerptButton2, AppResources.DrawableIds.icon_hignlight_lineation2);
        this.shareButton2 = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.shareButton2, AppResources.DrawableIds.icon_hignlight_share);
        this.copyButton = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.copyButton, AppResources.DrawableIds.icon_hignlight_copy);
        this.copyButton2 = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.copyButton2, AppResources.DrawableIds.icon_hignlight_copy);
        this.excerptButton = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line1, false);
        setTopIcon(this.excerptButton, AppResources.DrawableIds.icon_hignlight_lineation);
        
        this.commentButton = (ViewGroup) from.inflate(AppResources.LayoutIds.reading__selection_bar_comment_button_view, this.line1, false);
        // Starts with the orange icon; updateHighlightIcon at the end of the constructor swaps in
        // the palette's current color.
        setTopIcon((TextView) this.commentButton.getChildAt(1), AppResources.DrawableIds.highlight_color_orange);
        
        this.annotationButton = (ViewGroup) from.inflate(AppResources.LayoutIds.reading__selection_bar_annotation_button_view, this.line1, false);
        setTopIcon((TextView) this.annotationButton.getChildAt(1), AppResources.DrawableIds.highlight_color_orange);
        
        // dict
        this.dictButton = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_dict_button_view, this.line1, false);
        setTopIcon(this.dictButton, AppResources.DrawableIds.icon_hignlight_dict);
        
        this.eudicButton = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_dict_button_view, this.line1, false);
        setTopIcon(this.eudicButton, AppResources.DrawableIds.icon_hignlight_eudic);
        
        this.dictButton2 = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_dict_button_view, this.line1, false);
        setTopIcon(this.dictButton2, AppResources.DrawableIds.icon_hignlight_dict);
        
        this.eudicButton2 = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_dict_button_view, this.line1, false);
        setTopIcon(this.eudicButton2, AppResources.DrawableIds.icon_hignlight_eudic);
        // Delete and the color group are inflated against line2, the second row.
        this.deleteButton = (TextView) from.inflate(AppResources.LayoutIds.reading__selection_bar_button_view, this.line2, false);
        setTopIcon(this.deleteButton, AppResources.DrawableIds.icon_hignlight_lineation_clear);
        this.colorsView = (ViewGroup) from.inflate(AppResources.LayoutIds.reading__selection_colors_view, this.line2, false);
        // Swatches are picked by child position, so the colors layout must have at least four
        // children in this order.
        this.colorView0 = this.colorsView.getChildAt(0);
        this.colorView1 = this.colorsView.getChildAt(1);
        this.colorView2 = this.colorsView.getChildAt(2);
        this.colorView3 = this.colorsView.getChildAt(3);
        this.correctButton.setText(getString(AppResources.StringRes.reading__selection_bar_view__correct));
        this.correctButton2.setText(getString(AppResources.StringRes.reading__selection_bar_view__correct));
        this.shareButton.setText(getString(AppResources.StringRes.reading__selection_bar_view__share));
        this.excerptButton2.setText(getString(AppResources.StringRes.reading__selection_bar_view__excerpt2));
        this.shareButton2.setText(getString(AppResources.StringRes.reading__selection_bar_view__share));
        this.copyButton.setText(getString(AppResources.StringRes.reading__selection_bar_view__copy));
        this.copyButton2.setText(getString(AppResources.StringRes.reading__selection_bar_view__copy));
        this.excerptButton.setText(getString(AppResources.StringRes.reading__selection_bar_view__excerpt));

        this.dictButton.setText(getString(AppResources.StringRes.reading__selection_bar_view__dict));
        this.eudicButton.setText(Strings.getPromptText(""));

        this.dictButton2.setText(getString(AppResources.StringRes.reading__selection_bar_view__dict));
        this.eudicButton2.setText(Strings.getPromptText(""));

        this.deleteButton.setText(getString(AppResources.StringRes.reading__selection_bar_view__delete));
        // Child 0 of each note button is the icon image, and child 1, used above, is the label.
        this.commentIcon = (ImageView) this.commentButton.getChildAt(0);
        this.annotationIcon = (ImageView) this.annotationButton.getChildAt(0);
        // The lookup panel lives inside bottomPanel, so hiding bottomPanel hides the lookup too.
        this.bottomPanel.addView(this.panels.getContentView());


        // ////////////按钮点击事件 ////////////
        this.subButtonParams = new LinearLayout.LayoutParams(-2, -2);
        // -2 is WRAP_CONTENT; a negative 25dp left margin makes swatches overlap so the collapsed
        // row looks like a stack.
        this.subButtonParams.setMargins(DisplayUtils.dpToPx(getContext(), -25.0f), 0, 0, 0);

        recordedValues = new HashMap<String, String>();
        // Action buttons follow one pattern: store an entry in recordedValues, then forward to the
        // matching listener method.
        this.correctButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onCorrect();
            }
        });
        this.correctButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onCorrect();
            }
        });
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onShare();
            }
        });
        this.shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onShare();
            }
        });
        this.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onCopy();
            }
        });
        this.copyButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onCopy();
            }
        });
        this.commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onComment();
            }
        });
        this.annotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onAnnotation();
            }
        });
        // Dictionary buttons open or close the lookup panel here instead of calling the listener.
        this.dictButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionBar.this.toggleVisibility();
            }
        });
        this.eudicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionBar.this.searchEudic();
            }
        });

        this.dictButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionBar.this.toggleVisibility();
            }
        });
        this.eudicButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionBar.this.searchEudic();
            }
        });
        // Delete forwards to the listener without storing an entry.
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectionBar.this.listener.onDelete();
            }
        });

        // Expands the collapsed color stack into a row of separate swatches, then animates both
        // the swatches and the following tools from their old places into their new ones.
        this.colorsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks after the first expansion are ignored while colorsExpanded stays true.
                if (SelectionBar.this.colorsExpanded) {
                    return;
                }
                // Screen positions of tools 1 and up are taken before the resize, so that the
                // shift each one makes can be measured after layout; tool 0 is not measured.
                final Rect[] rectArr = new Rect[SelectionBar.this.scrollBar.getToolCount()];
                for (int i = SelectionBar.this.scrollBar.getToolCount() - 1; i > 0; i--) {
                    rectArr[i] = DisplayUtils.mapRect(new Rect(), SelectionBar.this.scrollBar.getToolView(i), null);
                }
                ViewGroup.LayoutParams layoutParams = SelectionBar.this.colorsView.getLayoutParams();
                // Widens the group to 200dp and spaces swatches 1 to 3 with a 15dp margin instead
                // of the overlapping negative one; child 0 keeps its own params.
                layoutParams.width = DisplayUtils.dpToPx(SelectionBar.this.getContext(), 200.0f);
                SelectionBar.this.colorsView.setLayoutParams(layoutParams);
                SelectionBar.this.subButtonParams.leftMargin = DisplayUtils.dpToPx(SelectionBar.this.getContext(), 15.0f);
                for (int i2 = 1; i2 < SelectionBar.this.colorsView.getChildCount(); i2++) {
                    SelectionBar.this.colorsView.getChildAt(i2).setLayoutParams(SelectionBar.this.subButtonParams);
                }
                // The new positions are known only after layout, so the animations wait until the
                // group has been laid out.
                DisplayUtils.postWhenLaidOut(SelectionBar.this.colorsView, new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 1; j < SelectionBar.this.colorsView.getChildCount(); j++) {
                            // Each swatch j starts 40dp times j to the left of its new spot and
                            // slides into place; at density 3, swatch 2 starts 240px left.
                            SelectionBar.this.slideView(SelectionBar.this.colorsView.getChildAt(j), DisplayUtils.dpToPx(SelectionBar.this.getContext(), 40.0f) * j);
                        }
                        // Compares each tool's new left edge with the one saved before the resize,
                        // and animates the tool's parent by that difference.
                        for (int toolCount = SelectionBar.this.scrollBar.getToolCount() - 1; toolCount > 0; toolCount--) {
                            Rect rect = DisplayUtils.mapRect(new Rect(), SelectionBar.this.scrollBar.getToolView(toolCount), null);
                            translateViewWithOffset((View) SelectionBar.this.scrollBar.getToolView(toolCount).getParent(), rect.left - rectArr[toolCount].left);
                        }
                    }
                });
                // Swatches become clickable only now, so a tap on the collapsed stack reaches the
                // group handler above.
                SelectionBar.this.colorView0.setClickable(true);
                SelectionBar.this.colorView1.setClickable(true);
                SelectionBar.this.colorView2.setClickable(true);
                SelectionBar.this.colorView3.setClickable(true);
                SelectionBar.this.selectTool(SelectionBar.this.selectedColorIndex);
                SelectionBar.this.colorsExpanded = true;
            }
        });
        this.colorView0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onColor0();
            }
        });
        this.colorView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onColor1();
            }
        });
        this.colorView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onColor2();
            }
        });
        this.colorView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordedValues.put(Strings.getString(""), Strings.getString(""));
                SelectionBar.this.listener.onColor3();
            }
        });
        // setOnClickListener makes a view clickable, so the swatches are turned off again after
        // their listeners are set.
        this.colorView0.setClickable(false);
        this.colorView1.setClickable(false);
        this.colorView2.setClickable(false);
        this.colorView3.setClickable(false);
        updateHighlightIcon();
    }

    /**
     * Combines the rects into one box and returns the largest of the space above it, its own
     * height and the space below it, each reduced by a 15dp margin and capped at half the screen
     * minus that margin. Example: on a 2000px screen with a 45px margin and a box from 600 to 800,
     * above is 555, height 155 and below 1155, so the result is min(1155, 955) = 955.
     */
    private int calculateMaxHeight(Rect... rects) {
        int dpToPx = DisplayUtils.dpToPx(getContext(), 15.0f);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int halfScreen = (displayMetrics.heightPixels / 2) - dpToPx;
        // The pooled rect goes back to the pool before returning, so no reference to it may
        // outlive this method.
        Rect rect = (Rect) DisplayUtils.RECT_POOL.obtain();
        for (Rect r : rects) {
            // The first rect is copied in while the box is still empty, and later rects grow it by
            // union.
            if (rect.isEmpty()) {
                rect.set(r);
            } else {
                rect.union(r);
            }
        }
        int above = rect.top - dpToPx;
        int height = rect.height() - dpToPx;
        int below = (displayMetrics.heightPixels - rect.bottom) - dpToPx;
        DisplayUtils.RECT_POOL.recycle(rect);
        return Math.min(Math.max(Math.max(above, height), below), halfScreen);
    }

    /**
     * Integer two-thirds of calculateMaxHeight; 955 gives 1910 / 3 = 636.
     */
    private int calculateTwoThirdsHeight(Rect... rectArr) {
        return (calculateMaxHeight(rectArr) * 2) / 3;
    }

    /**
     * Resets bottomPanel to WRAP_CONTENT so that a fixed height from an earlier showWithHalfHeight
     * or toggle does not carry over, then caps the bar and shows the arrow panel pointing at the
     * rects.
     */
    private void showBar(Rect... rectArr) {
        this.bottomPanel.getLayoutParams().height = -2;
        this.resizeLayout.setMaxHeight(calculateMaxHeight(rectArr));
        this.arrowPanel.setVisibility(View.VISIBLE);
        this.arrowPanel.showAt(rectArr, false, DisplayUtils.getAnimationDuration(1));
        this.panels.onBarShown();
    }

    /**
     * Animates the view from i pixels left of its laid-out spot back to it; the layout position
     * itself does not change.
     */
    public void slideView(View view ,int i) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, (float) ((-i)), 0,
                0.0f, 0, 0.0f, 0, 0.0f);
        translateAnimation.setDuration(DisplayUtils.getAnimationDuration(0));
        view.startAnimation(translateAnimation);
    }

    /**
     * 更新选中文本与词典面板
     */
    public void show(String str, boolean z, ReaderPanels.Callback callback) {
        this.callbackHolder = callback;
        this.line1.setVisibility(View.GONE);
        this.line2.setVisibility(View.GONE);
        this.lineVisible.removeAllViews();
        this.lineVisible.addView(this.line1);
        this.line1.removeAllViews();
        this.line2.removeAllViews();
        // With the preference on, the lookup panel opens and looks up the text; with it off, the
        // panel stays hidden and the callback finishes at once, since no lookup runs to finish it.
        if (isPrefEnabled()) {
            this.recordedValues.put(Strings.getString(""), Strings.getString(""));
            this.bottomPanel.setVisibility(View.VISIBLE);
            this.firstLine.setVisibility(View.VISIBLE);
            this.dictButton.setSelected(true);
            this.dictButton2.setSelected(true);
            this.panels.lookUp(str, callback);
            this.selectedText = str;
        } else {
            this.recordedValues.put(Strings.getString(""), Strings.getString(""));
            this.bottomPanel.setVisibility(View.GONE);
            this.firstLine.setVisibility(View.GONE);
            this.dictButton.setSelected(false);
            this.dictButton2.setSelected(false);
            callback.onFinished();
            this.selectedText = str;
        }
        updateHighlightIcon();
    }

    /**
     * Stores the rects for later resizing by toggleVisibility and shows the bar sized to content.
     */
    public void showAt(Rect... rectArr) {
        this.selectionRects = rectArr;
        showBar(rectArr);
    }

    /**
     * Reads the saved dictionary-panel state, defaulting to closed when nothing is stored.
     */
    protected boolean isPrefEnabled() {
        return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.READING, Strings.getString(""), false);
    }

    public void clearToolSelection() {
        this.colorView0.setSelected(false);
        this.colorView1.setSelected(false);
        this.colorView2.setSelected(false);
        this.colorView3.setSelected(false);
    }

    /**
     * Clears all four swatches and then selects one; an index outside 0 to 3 leaves all of them
     * cleared.
     */
    public void selectTool(int i) {
        this.colorView0.setSelected(false);
        this.colorView1.setSelected(false);
        this.colorView2.setSelected(false);
        this.colorView3.setSelected(false);
        switch (i) {
            case 0:
                this.colorView0.setSelected(true);
                return;
            case 1:
                this.colorView1.setSelected(true);
                return;
            case 2:
                this.colorView2.setSelected(true);
                return;
            case 3:
                this.colorView3.setSelected(true);
                return;
            default:
                return;
        }
    }

    /**
     * Same slide as slideView but starting 3px further right: an offset of 90 starts the view at
     * -87 and ends at 0.
     */
    public void translateViewWithOffset(View view ,int i) {
        TranslateAnimation translateAnimation = new TranslateAnimation(0, (float) ((-i) + 3),
                0, 0.0f, 0, 0.0f, 0, 0.0f);
        translateAnimation.setDuration(DisplayUtils.getAnimationDuration(0));
        view.startAnimation(translateAnimation);
    }

    /**
     * Despite the name, the panel gets two-thirds of calculateMaxHeight; the height is set after
     * showBar because showBar resets it to WRAP_CONTENT.
     */
    public void showWithHalfHeight(Rect... rectArr) {
        this.selectionRects = rectArr;
        showBar(rectArr);
        this.bottomPanel.getLayoutParams().height = calculateTwoThirdsHeight(rectArr);
    }

    /**
     * Opens or closes the lookup panel and saves the new state to the reading preference, so the
     * next show opens in the same state.
     */
    public void toggleVisibility() {

        if (this.bottomPanel.getVisibility() == View.GONE) {
            this.recordedValues.put(Strings.getString(""), Strings.getString(""));
            // Without selected text the panel still opens, but it has no lookup and no fixed
            // height.
            if (this.selectedText != null) {
                this.bottomPanel.getLayoutParams().height = calculateTwoThirdsHeight(this.selectionRects);
                this.panels.lookUp(this.selectedText, this.callbackHolder);
            }
            this.bottomPanel.setVisibility(View.VISIBLE);
            this.firstLine.setVisibility(View.VISIBLE);
            this.dictButton.setSelected(true);
            // commitPrefs is called right after the change so the new state is saved.
            ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.READING, Strings.getString(""), true);
            ReaderEnv.get().commitPrefs();
            return;
        }
        this.recordedValues.put(Strings.getString(""), Strings.getString(""));
        this.bottomPanel.setVisibility(View.GONE);
        this.firstLine.setVisibility(View.GONE);
        this.dictButton.setSelected(false);
        ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.READING, Strings.getString(""), false);
        ReaderEnv.get().commitPrefs();
    }

    /**
     * Type 2 is RELATIVE_TO_PARENT: line1 moves up by one parent height while line2 comes in from
     * one parent height below to its place.
     */
    public void switchToLine2() {
        TranslateAnimation translateAnimation = new TranslateAnimation(2,
                0.0f, 2, 0.0f, 2, 0.0f, 2, -1.0f);
        TranslateAnimation translateAnimation2 = new TranslateAnimation(2,
                0.0f, 2, 0.0f, 2, 1.0f, 2, 0.0f);
        translateAnimation.setDuration(DisplayUtils.getAnimationDuration(0));
        translateAnimation2.setDuration(DisplayUtils.getAnimationDuration(0));
        this.line1.setVisibility(View.GONE);
        this.lineVisible.removeAllViews();
        this.line2.setVisibility(View.VISIBLE);
        // A view can have only one parent, so line2 is detached first; addView would throw if it
        // were still attached.
        if (this.line2.getParent() != null) {
            ((ViewGroup) this.line2.getParent()).removeView(this.line2);
        }
        this.lineVisible.addView(this.line2);
        this.line1.startAnimation(translateAnimation);
        this.line2.startAnimation(translateAnimation2);
    }

    /**
     * Hides only the arrow panel and notifies panels; the rows and the selected text stay as they
     * are for the next show.
     */
    public void hide() {
        this.arrowPanel.setVisibility(View.GONE);
        this.panels.onBarHidden();
    }

    /**
     * 根据笔记颜色更新高亮图标
     */
    protected void updateHighlightIcon() {
        int i;
        if (DisplaySettings.isReflowEnabled()) {
            int colorIndex = NoteColorPalette.getInstance().getColorIndex();
            if (colorIndex == 0) {
                i = AppResources.DrawableIds.highlight_color_orange;
            } else if (colorIndex == 1) {
                i = AppResources.DrawableIds.highlight_color_green;
            } else if (colorIndex == 2) {
                i = AppResources.DrawableIds.highlight_color_blue;
            } else {
                i = AppResources.DrawableIds.highlight_color_purple;
            }
        } else {
            int colorIndex2 = NoteColorPalette.getInstance().getColorIndex();
            if (colorIndex2 == 0) {
                i = AppResources.DrawableIds.highlight_color_orange2;
            } else if (colorIndex2 == 1) {
                i = AppResources.DrawableIds.highlight_color_green2;
            } else if (colorIndex2 == 2) {
                i = AppResources.DrawableIds.highlight_color_blue2;
            } else {
                int i2 = 3;
                if (colorIndex2 == 3) {
                    i2 = AppResources.DrawableIds.highlight_color_purple2;
                }
                i = i2;
            }
        }
        // setCompoundDrawables draws nothing for a drawable without bounds, so they are set to the
        // intrinsic size first.
        Drawable drawable = getDrawable(i);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ((TextView) this.annotationButton.getChildAt(1)).setCompoundDrawables(drawable, null, null, null);
        ((TextView) this.commentButton.getChildAt(1)).setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Notes are allowed only for a supported book that is not of the serial type.
     */
    protected boolean canAddNote() {
        BookItem bookItem = getPageView().getPageInfo();
        return bookItem.isSupported() && bookItem.getSerialType() != BookSerialType.SERIAL;
    }

    protected PdfPageView getPageView() {
        return getContext().queryFeature(PdfPageView.class);
    }

    /**
     * Returns the live map, so later clicks keep changing what the caller holds.
     */
    public HashMap<String, String> getRecordedValues() {
        return this.recordedValues;
    }

    /**
     * 启动外部应用查询选中文本
     */
    public void searchEudic() {
        String str = this.selectedText;
        if (str == null) {
            getContext().queryFeature(PromptFeature.class).prompt(Strings.getPromptText(""));
        } else {
            try {
                Intent intent = new Intent(Strings.getString(""));
                intent.putExtra(Strings.getString(""), str);
                if (DisplaySettings.isNightMode()) {
                    intent.putExtra(Strings.getString(""), true);
                }
                DkApp.get().getTopActivity().startActivity(intent);
            } catch (Exception e) {
                getContext().queryFeature(PromptFeature.class).prompt(Strings.getPromptText(""));
            }
        }
        this.listener.onDismiss();
    }

    /**
     * 为按钮设置图标
     */
    public void setTopIcon(TextView textView, int i) {
    int i2;
    // Outside reflow mode only the orange icon is applied, as its 2 variant; any other resource
    // leaves the button without an icon from this method.
    if (!DisplaySettings.isReflowEnabled()) {
        if (AppResources.DrawableIds.highlight_color_orange != i) {
            return;
        }
        i2 = AppResources.DrawableIds.highlight_color_orange2;
        Drawable drawable = getDrawable(i2);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
        return;
    }
    // In reflow mode both rows get 22dp left and 8dp right padding on every call, and the button
    // is reduced to its icon by clearing its text and setting text size zero.
    int dpToPx = DisplaySettings.dpToPx(8);
    int dpToPx2 = DisplaySettings.dpToPx(22);
    this.line1.setPadding(dpToPx2, 0, dpToPx, 0);
    this.line2.setPadding(dpToPx2, 0, dpToPx, 0);
    textView.setText("");
    textView.setTextSize(0);
    i2 = i;
    Drawable drawable2 = getDrawable(i2);
    drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
    textView.setCompoundDrawables(drawable2, null, null, null);
    }

}
