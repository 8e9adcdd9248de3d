package app.reader.core.ui.reading;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's preferences (the reading preferences panel, themes and fonts): read from the app's
 * preferences, changed by the panels and kept by {@link #commit}, which hands them to the reader.
 */
public class ReadingPrefs {
    final Context context;
    private final SharedPreferences store;
    private final Runnable onCommit;
    /**
     * The values are held in memory; setters change only these until commit writes them.
     */
    private AnimationType pageAnimation;
    private AnnotationStyle annotationStyle;
    private int screenTimeout;
    private boolean rapidSlide;
    private boolean showSystemBar;
    private boolean showChapterName;
    private boolean showReadingStatus;
    private boolean limitedDataPlan;
    private ReadingTheme currentTheme;
    private int customThemeColor;
    private String chineseFont;
    private String englishFont;
    /** The page colour of each theme, in the order of {@link ReadingTheme} (the custom one is the user's). */
    private static final int[] THEME_COLORS = {
            0xFFFFFFFF, 0xFFF5F0E1, 0xFFE3EDCD, 0xFFDCE2F1, 0xFFFAE0E3, 0xFFEFEFEF,
            0xFFF6F1E7, 0xFFCCE8CF, 0xFFE8E8E8, 0xFFD4C9AE, 0xFF3A3F47, 0xFF1E1E1E,
            0xFFE6DCC3, 0xFFDED3BE, 0xFFCFDCC4, 0xFFD9D0E3, 0xFFE9D7C1, 0xFFC8D6E5};

    /** The preferences kept in the app's "reading_prefs"; each commit then runs the action. */
    public ReadingPrefs(Context context, Runnable onCommit) {
        this.context = context;
        // MODE_PRIVATE keeps the file to this app.
        this.store = context.getSharedPreferences("reading_prefs", Context.MODE_PRIVATE);
        this.onCommit = onCommit;
        // valueOf throws if a stored name is no longer a constant, so renaming a constant of
        // AnimationType, AnnotationStyle or ReadingTheme breaks loading saved preferences.
        pageAnimation = AnimationType.valueOf(store.getString("page_animation", AnimationType.OVERLAP.name()));
        annotationStyle = AnnotationStyle.valueOf(store.getString("annotation_style", AnnotationStyle.PAPERTAPE.name()));
        // The default of 300000 ms is five minutes.
        screenTimeout = store.getInt("screen_timeout", 300000);
        rapidSlide = store.getBoolean("rapid_slide", false);
        showSystemBar = store.getBoolean("show_system_bar", false);
        showChapterName = store.getBoolean("show_chapter_name", true);
        showReadingStatus = store.getBoolean("show_reading_status", true);
        limitedDataPlan = store.getBoolean("limited_data_plan", false);
        currentTheme = ReadingTheme.valueOf(store.getString("theme", ReadingTheme.THEME1.name()));
        // The custom colour defaults to opaque white.
        customThemeColor = store.getInt("custom_theme_color", 0xFFFFFFFF);
        // An empty font uri means the system's font.
        chineseFont = store.getString("chinese_font", "");
        englishFont = store.getString("english_font", "");
    }

    /** Keeps the preferences and applies them to the reader. */
    public void commit() {
        // apply updates the in-memory store at once and writes to disk in the background.
        store.edit()
                .putString("page_animation", pageAnimation.name())
                .putString("annotation_style", annotationStyle.name())
                .putInt("screen_timeout", screenTimeout)
                .putBoolean("rapid_slide", rapidSlide)
                .putBoolean("show_system_bar", showSystemBar)
                .putBoolean("show_chapter_name", showChapterName)
                .putBoolean("show_reading_status", showReadingStatus)
                .putBoolean("limited_data_plan", limitedDataPlan)
                .putString("theme", currentTheme.name())
                .putInt("custom_theme_color", customThemeColor)
                .putString("chinese_font", chineseFont)
                .putString("english_font", englishFont)
                .apply();
        // The action runs after the values are in the store, so it can read them back from there.
        if (onCommit != null) {
            onCommit.run();
        }
    }

    /** Whether the reader shows the text in traditional characters (its notes too). */
    public boolean getPageRenderer() {
        // Read straight from the store on each call, never cached or written here; off by default.
        return store.getBoolean("chs_to_cht", false);
    }

    public AnimationType getPageAnimation() {
        return pageAnimation;
    }

    /**
     * Setters are not persisted until commit.
     */
    public void setPageAnimation(AnimationType pageAnimation) {
        this.pageAnimation = pageAnimation;
    }

    public AnnotationStyle getAnnotationStyle() {
        return annotationStyle;
    }

    public void setAnnotationStyle(AnnotationStyle annotationStyle) {
        this.annotationStyle = annotationStyle;
    }

    /** How long the screen stays on while reading, in milliseconds ({@code Integer.MAX_VALUE}: always). */
    public int getScreenTimeout() {
        return screenTimeout;
    }

    public void setScreenTimeout(int screenTimeout) {
        this.screenTimeout = screenTimeout;
    }

    public boolean isRapidSlideEnabled() {
        return rapidSlide;
    }

    public void setRapidSlideEnabled(boolean rapidSlide) {
        this.rapidSlide = rapidSlide;
    }

    public boolean isShowSystemBar() {
        return showSystemBar;
    }

    public void setShowSystemBar(boolean showSystemBar) {
        this.showSystemBar = showSystemBar;
    }

    public boolean isShowChapterName() {
        return showChapterName;
    }

    public void setShowChapterName(boolean showChapterName) {
        this.showChapterName = showChapterName;
    }

    public boolean isShowReadingStatus() {
        return showReadingStatus;
    }

    public void setShowReadingStatus(boolean showReadingStatus) {
        this.showReadingStatus = showReadingStatus;
    }

    public boolean isLimitedDataPlan() {
        return limitedDataPlan;
    }

    public void setLimitedDataPlan(boolean limitedDataPlan) {
        this.limitedDataPlan = limitedDataPlan;
    }

    public ReadingTheme getCurrentTheme() {
        return currentTheme;
    }

    public void setCurrentTheme(ReadingTheme currentTheme) {
        this.currentTheme = currentTheme;
    }

    /** The page colour of the theme. */
    public int getThemeColor(ReadingTheme theme) {
        // CUSTOM is ordinal 18, one past the table, so it must be handled before indexing.
        return theme == ReadingTheme.CUSTOM ? customThemeColor : THEME_COLORS[theme.ordinal()];
    }

    /** The tile of each vine theme's paper, THEME13 to THEME18. */
    private static final int[] VINE_TILES = {
            app.reader.res.AppResources.DrawableIds.reading__reading_themes_vine_1, app.reader.res.AppResources.DrawableIds.reading__reading_themes_vine_2,
            app.reader.res.AppResources.DrawableIds.reading__reading_themes_vine_3, app.reader.res.AppResources.DrawableIds.reading__reading_themes_vine_4,
            app.reader.res.AppResources.DrawableIds.reading__reading_themes_vine_5, app.reader.res.AppResources.DrawableIds.reading__reading_themes_vine_6};

    /** What the theme's pages are drawn on: a vine theme's paper is its tile repeated, the others their colour. */
    public android.graphics.drawable.Drawable getThemeBackground(ReadingTheme theme) {
        // THEME13 gives 0 and THEME18 gives 5; earlier themes go negative and CUSTOM gives 6, and
        // both fall back to the colour.
        int vine = theme.ordinal() - ReadingTheme.THEME13.ordinal();
        if (vine >= 0 && vine < VINE_TILES.length) {
            // A new drawable is made on each call.
            return new TiledBitmapDrawable(this, VINE_TILES[vine]);
        }
        return new android.graphics.drawable.ColorDrawable(getThemeColor(theme));
    }

    public void setCustomThemeColor(int color) {
        customThemeColor = color;
    }

    /** The uri of the font file for Chinese text; empty for the system's. */
    public String getChineseFont() {
        return chineseFont;
    }

    public void setChineseFont(String uri) {
        chineseFont = uri;
    }

    /** The uri of the font file for Latin text; empty for the system's. */
    public String getEnglishFont() {
        return englishFont;
    }

    public void setEnglishFont(String uri) {
        englishFont = uri;
    }
}
