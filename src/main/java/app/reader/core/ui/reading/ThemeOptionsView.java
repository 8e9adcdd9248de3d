/*
 * Builds the theme picker. It inflates a list layout, pads its frame to line up with the page, and
 * spreads the seventeen entries of the themes array across three bars, with a custom theme button
 * closing bar 2. Each swatch click switches the page view's mode, applies its theme and calls
 * updateSelection to mark the matching view. That method needs each bar's children to keep the
 * order and count of their slice of the themes array. A long press on the custom button replaces
 * the list with a custom theme editor.
 */
package app.reader.core.ui.reading;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.duokan.reader.ReaderEnv;

import app.reader.util.CommonUtils;
import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;

public class ThemeOptionsView extends BasePage {

    final PdfPageView pageView;
    final ViewGroup customThemesList;
    /**
     * Order matters: a theme's index decides its bar and its position within that bar.
     */
    final ReadingTheme[] themes;
    private final LinearLayout themeBar1;
    private final LinearLayout themeBar2;
    private final LinearLayout themeBarVine;

    public ThemeOptionsView(PageHost host) {
        super(host);
        pageView = getContext().queryFeature(PdfPageView.class);

        customThemesList = (ViewGroup) LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.reading__reading_options_view__custom_themes_list,null);

        // Width is fixed at 400dp when ReaderEnv reports forHd; otherwise the list fills its
        // parent.
        customThemesList.setLayoutParams(new ViewGroup.LayoutParams(
                ReaderEnv.get().forHd()?DisplayUtils.dpToPx(getContext(), 400):ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(customThemesList);

        // Lines the swatches up with the page text: the page's left padding plus 20dp, applied to
        // both sides.
        int marginSize = pageView.getTheme().getPagePaddingLeft() +
                DisplayUtils.dpToPx(getContext(),20);

        FrameLayout l = (FrameLayout) findViewById(AppResources.IdRes.reading__reading_options_view__theme_framelayout);
        l.setPadding(marginSize, 0, marginSize, 0);

        // The first six themes fill bar 1, the next five bar 2 and the rest the vine bar.
        themes = new ReadingTheme[] {
                ReadingTheme.THEME7,
                ReadingTheme.THEME1,
                ReadingTheme.THEME2,
                ReadingTheme.THEME3,
                ReadingTheme.THEME4,
                ReadingTheme.THEME6,

                ReadingTheme.THEME9,
                ReadingTheme.THEME8,
                ReadingTheme.THEME10,
                ReadingTheme.THEME11,
                ReadingTheme.THEME12,

                ReadingTheme.THEME17,
                ReadingTheme.THEME13,
                ReadingTheme.THEME15,
                ReadingTheme.THEME16,
                ReadingTheme.THEME18,
                ReadingTheme.THEME14,
        };

        themeBar1 = (LinearLayout) findViewById(AppResources.IdRes.reading__reading_options_view__theme_bar_1);

        for (int i = 0; i < 6; i++) {
            themeBar1.addView(createThemeView(i));
        }

        themeBar2 = (LinearLayout) findViewById(AppResources.IdRes.reading__reading_options_view__theme_bar_2);
        for (int i = 6; i < 11; i++) {
            themeBar2.addView(createThemeView(i));
        }
        // Added after the five swatches, so it is always the last child of bar 2.
        themeBar2.addView(createCustomButton());


        themeBarVine = (LinearLayout) findViewById(AppResources.IdRes.reading__reading_options_view__theme_bar_vine);
        // Indices 11 to 16, six themes, use the theme background rather than a plain colour.
        for (int i = 11; i < themes.length; i++) {
            themeBarVine.addView(createSwatchView(i));
        }

        updateSelection();
    }

    /**
     * Reads the current theme from the animator and marks every view whose theme equals it as
     * selected, clearing the rest. The bar offsets 0, 6 and 11 must match the constructor's loops.
     */
    final void updateSelection() {
        ReadingTheme t = pageView.getAnimator().getCurrentTheme();
        for (int i = 0; i < themeBar1.getChildCount(); i++) {
            themeBar1.getChildAt(i).setSelected(themes[i] == t);
        }
        // Skips the last child, the custom button, so child i of bar 2 maps to themes[6 + i].
        for (int i = 0; i < themeBar2.getChildCount() - 1; i++) {
            themeBar2.getChildAt(i).setSelected(themes[6 + i] == t);
        }
        // The last child of bar 2 is the custom theme button.
        themeBar2.getChildAt(themeBar2.getChildCount() - 1).setSelected(t == ReadingTheme.CUSTOM);
        for (int i = 0; i < themeBarVine.getChildCount(); i++) {
            themeBarVine.getChildAt(i).setSelected(themes[11 + i] == t);
        }
    }

    /**
     * Builds a weighted swatch for bar 1 or bar 2, filled with the theme's colour.
     */
    private final ThemeSwatchView createThemeView(final int index) {
        Drawable background;
        // THEME12 uses a dedicated drawable instead of a plain colour.
        if (themes[index] == ReadingTheme.THEME12) {
            background = getResources().getDrawable(AppResources.DrawableIds.reading__reading_themes_color__old_night_mode);
        } else {
            background = new ColorDrawable(pageView.getAnimator().getThemeColor(themes[index]));
        }

        final ThemeSwatchView swatchView = new ThemeSwatchView(getContext(), background);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Equal weights share the bar width evenly among the swatches.
        lp.weight = 1.0f;
        int padding = CommonUtils.dpToPx(getContext(),8);
        swatchView.setPadding(padding, 0, padding, 0);
        swatchView.setLayoutParams(lp);

        swatchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode is switched before the theme is set, and the selection is refreshed
                // afterwards so the highlight follows the tap.
                pageView.switchMode(1, 0);
                pageView.setTheme(themes[index]);
                updateSelection();
            }
        });

        return swatchView;
    }

    private View createCustomButton() {
        // The button is given the page view's minimum and maximum zoom.
        final CustomThemeButton swatchView = new CustomThemeButton(getContext(), pageView.getMinZoom(), pageView.getMaxZoom());
        int padding = CommonUtils.dpToPx(getContext(),8);
        swatchView.setPadding(padding, 0, padding, 0);
        swatchView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        swatchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageView.switchMode(1, 0);
                pageView.setTheme(ReadingTheme.CUSTOM);
                updateSelection();
            }
        });

        // A long press also selects the custom theme, then hides the list and shows the editor in
        // its place. Returning true consumes the press, so the click listener does not fire as
        // well.
        swatchView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pageView.switchMode(1, 0);
                pageView.setTheme(ReadingTheme.CUSTOM);
                // Replace the theme list with the custom theme editor.
                for (int i = 0; i < customThemesList.getChildCount(); i++) {
                    customThemesList.getChildAt(i).setVisibility(View.GONE);
                }
                // Padding is cleared so the editor fills the list from edge to edge.
                customThemesList.setPadding(0, 0, 0, 0);

                CustomThemeEditor editor = new CustomThemeEditor(getContext());
                customThemesList.addView(editor.getContentView(), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // The editor is registered as a sub-controller before it is activated.
                addSubController(editor);
                activate(editor);
                return true;
            }
        });
        return swatchView;
    }

    /**
     * Works like createThemeView but draws the theme's background drawable from the animator; used
     * for the vine bar.
     */
    private final ThemeSwatchView createSwatchView(final int index) {
        final ThemeSwatchView swatchView = new ThemeSwatchView(getContext(), pageView.getAnimator().getThemeBackground(themes[index]));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1.0f;
        int padding = CommonUtils.dpToPx(getContext(),8);
        swatchView.setPadding(padding, 0, padding, 0);
        swatchView.setLayoutParams(lp);

        swatchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageView.switchMode(1, 0);
                pageView.setTheme(themes[index]);
                updateSelection();
            }
        });

        return swatchView;
    }
}
