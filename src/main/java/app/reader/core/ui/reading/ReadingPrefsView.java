/*
 * Builds a reading preferences page whose rows show current settings read from the PdfPageView
 * feature and change them when tapped. Toggle rows flip their own selected state and write the new
 * value, mostly through the feature's animator followed by commit. Picker rows open an
 * ActionSheet, map the chosen index to a value, store it and call refreshLabels so the row labels
 * match the stored settings. At most one ActionSheet is held in popup, and each picker dismisses a
 * showing one before replacing it. Attaching and detaching the page update feature flags, and
 * detaching also flushes preferences.
 */
package app.reader.core.ui.reading;

import android.text.TextUtils;
import android.view.View;

import com.duokan.reader.ReaderEnv;

import framework.page.BasePage;
import framework.page.FeatureHost;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ScrollContainer;
import app.book.model.BookType;
import app.reader.ui.widget.ActionSheet;
import app.reader.ui.widget.ActionSheet.OnSelectListener;
import app.reader.ui.widget.TextButton;
import app.reader.ui.widget.TitleBar;
import app.books.res.R;

public class ReadingPrefsView extends BasePage {
    private final TitleBar header;
    /**
     * The field initializer runs after super(host) returns, so getContext() already gives the host
     * context; every click listener below works through this one feature reference.
     */
    private final PdfPageView feature = getContext().queryFeature(PdfPageView.class);
    private final TextButton animNameView;
    private final TextButton annotationNameView;
    private final TextButton screenTimeoutView;
    private final TextButton leftTapView;
    private final TextButton leftTextView;
    /**
     * Holds the most recently created picker so the next picker can dismiss it if it is still
     * showing; null until the first picker opens.
     */
    private ActionSheet popup;

    public ReadingPrefsView(PageHost host) {
        super(host);

        // The layout must be set before any findViewById below, since each lookup searches this
        // content view.
        setContentView(R.layout.reading__reading_prefs_view);

        header = (TitleBar) findViewById(R.id.reading__reading_prefs_view__header);
        header.setLeftTitle(getString(R.string.reading__reading_prefs_view__title));

        ScrollContainer scroller = (ScrollContainer) findViewById(R.id.reading__reading_prefs_view__scrollerview);
        // Side padding equal to the theme's left page padding is applied only when both conditions
        // hold; otherwise the scroller keeps its layout padding.
        if (feature.isDoubleTapEnabled() && ReaderEnv.get().isNotchDevice()) {
            int padding = feature.getTheme().getPagePaddingLeft();
            scroller.setPadding(padding, 0, padding, 0);
        }

        animNameView = (TextButton) findViewById(R.id.reading__reading_prefs_view__anim_name);
        final View animationsView = findViewById(R.id.reading__reading_prefs_view__animations);
        // Tapping the whole row, not just the label, opens the picker; the label is kept in a
        // field so refreshLabels can rewrite it.
        animationsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnimationPicker();
            }
        });

        annotationNameView = (TextButton) findViewById(R.id.reading__reading_prefs_view__annotation_style_name);
        final View annotationStyleView = findViewById(R.id.reading__reading_prefs_view__annotation_style);
        annotationStyleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnnotationStylePicker();
            }
        });

        screenTimeoutView = (TextButton) findViewById(R.id.reading__reading_prefs_view__screen_timeout_time);
        findViewById(R.id.reading__reading_prefs_view__screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreenTimeoutPicker();
            }
        });

        leftTapView = (TextButton) findViewById(R.id.reading__reading_prefs_view__left_tap_operation);
        leftTextView = (TextButton) findViewById(R.id.reading__reading_prefs_view__left_text);
        findViewById(R.id.reading__reading_prefs_view__left_tap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeftTapPicker();
            }
        });

        // Called once here, after every label field is assigned, so the rows show stored values
        // before any picker has been used.
        refreshLabels();

        View readLastView = findViewById(R.id.reading__reading_prefs_view__read_last);
        // Each toggle row starts with its selected state taken from the stored setting, so the
        // first tap flips it to the opposite value.
        readLastView.setSelected(ReaderEnv.get().getKeepReading());
        readLastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's state is flipped first and that new state is what gets stored,
                // keeping the view and the setting paired.
                v.setSelected(!v.isSelected());
                ReaderEnv.get().setKeepReading(v.isSelected());
            }
        });

        View volumeKeyView = findViewById(R.id.reading__reading_prefs_view__volume_key);
        volumeKeyView.setSelected(feature.isEditable());
        volumeKeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                feature.setVolumeKeyPaging(v.isSelected());
            }
        });

        View rapidSlideView = findViewById(R.id.reading__reading_prefs_view__rapid_slide);
        rapidSlideView.setSelected(feature.getAnimator().isRapidSlideEnabled());
        rapidSlideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                // This row negates the animator's stored value instead of reading the view, so
                // view and setting stay paired only because the view started from that same value;
                // commit follows the setter as for every animator change on this page.
                feature.getAnimator().setRapidSlideEnabled(!feature.getAnimator().isRapidSlideEnabled());
                feature.getAnimator().commit();
            }
        });

        View showSystemBarView = findViewById(R.id.reading__custom_screen_view__show_system_bar);
        showSystemBarView.setSelected(feature.getAnimator().isShowSystemBar());
        showSystemBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                feature.getAnimator().setShowSystemBar(!feature.getAnimator().isShowSystemBar());
                feature.getAnimator().commit();
            }
        });

        View showChapterNameView = findViewById(R.id.reading__custom_screen_view__show_chapter_name);
        showChapterNameView.setSelected(feature.getAnimator().isShowChapterName());
        showChapterNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                feature.getAnimator().setShowChapterName(!feature.getAnimator().isShowChapterName());
                feature.getAnimator().commit();
            }
        });

        View showReadingStatusView = findViewById(R.id.reading__custom_screen_view__show_reading_status);
        showReadingStatusView.setSelected(feature.getAnimator().isShowReadingStatus());
        showReadingStatusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                feature.getAnimator().setShowReadingStatus(!feature.getAnimator().isShowReadingStatus());
                feature.getAnimator().commit();
            }
        });

        View limitedDataPlanView = findViewById(R.id.reading__reading_prefs_view__limited_data_plan);
        limitedDataPlanView.setSelected(feature.getAnimator().isLimitedDataPlan());
        limitedDataPlanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
                // Like the read-last and volume key rows, this one stores the view's new selected
                // state, then commits the animator.
                feature.getAnimator().setLimitedDataPlan(v.isSelected());
                feature.getAnimator().commit();
            }
        });

        // For SBK books, or when the feature is disposed, the animation row and the normal
        // preferences panel are hidden; SBK books also lose the annotation style, rapid slide and
        // system bar rows.
        if (feature.isDisposed() || feature.getPageInfo().getBookFormat() == BookType.SBK) {
            animationsView.setVisibility(View.GONE);
            findViewById(R.id.reading__reading_prefs_view__normal_pref_panel).setVisibility(View.GONE);

            if (feature.getPageInfo().getBookFormat() == BookType.SBK) {
                annotationStyleView.setVisibility(View.GONE);
                rapidSlideView.setVisibility(View.GONE);
                showSystemBarView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The order of addItem calls fixes the indices handled below: 0 overlap, 1 3D, 2 horizontal
     * scroll, 3 vertical scroll, 4 fade in, 5 none.
     */
    private void showAnimationPicker() {
        // Dismissing first keeps at most one sheet on screen, since popup is then overwritten with
        // the new sheet.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        popup = new ActionSheet(getContext());
        // Padding is looked up again through FeatureHost and gives the sheet side padding equal to
        // the theme's left page padding.
        int padding = FeatureHost.from(getContext()).queryFeature(PdfPageView.class).getTheme().getPagePaddingLeft();
        popup.setSidePadding(padding);

        popup.setHeader(R.string.reading__reading_prefs_view__animation);
        popup.addItem(R.string.reading__reading_prefs_view__anim_overlap);
        popup.addItem(R.string.reading__reading_prefs_view__anim_3d);
        popup.addItem(R.string.reading__reading_prefs_view__anim_hscroll);
        popup.addItem(R.string.reading__reading_prefs_view__anim_vscroll);
        popup.addItem(R.string.reading__reading_prefs_view__anim_fade_in);
        popup.addItem(R.string.reading__reading_prefs_view__anim_none);
        popup.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(int index) {
                // Index 0 and any index outside 1 to 5 select OVERLAP; each branch sets the value,
                // commits, then refreshes labels so the row names the new animation.
                switch (index) {
                    case 1:
                        feature.getAnimator().setPageAnimation(AnimationType.THREE_DIMEN);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 2:
                        feature.getAnimator().setPageAnimation(AnimationType.HSCROLL);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 3:
                        feature.getAnimator().setPageAnimation(AnimationType.VSCROLL);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 4:
                        feature.getAnimator().setPageAnimation(AnimationType.FADE_IN);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 5:
                        feature.getAnimator().setPageAnimation(AnimationType.NONE);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 0:
                    default:
                        feature.getAnimator().setPageAnimation(AnimationType.OVERLAP);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                }
            }
        });

        popup.show();
    }

    /**
     * Two-item picker: index 0 selects BUBBLE and every other index selects PAPERTAPE. This
     * matches refreshLabels, which shows the note label for PAPERTAPE and for any other style.
     */
    private void showAnnotationStylePicker() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        popup = new ActionSheet(getContext());
        int padding = FeatureHost.from(getContext()).queryFeature(PdfPageView.class).getTheme().getPagePaddingLeft();
        popup.setSidePadding(padding);

        popup.setHeader(R.string.reading__reading_prefs_view__annotation_style);
        popup.addItem(R.string.reading__reading_prefs_view__annotation_style_bubble);
        popup.addItem(R.string.reading__reading_prefs_view__annotation_style_note);
        popup.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(int index) {
                switch (index) {
                    case 0:
                        feature.getAnimator().setAnnotationStyle(AnnotationStyle.BUBBLE);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    default:
                        feature.getAnimator().setAnnotationStyle(AnnotationStyle.PAPERTAPE);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                }
            }
        });

        popup.show();
    }

    private void showLeftTapPicker() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        popup = new ActionSheet(getContext());
        int padding = FeatureHost.from(getContext()).queryFeature(PdfPageView.class).getTheme().getPagePaddingLeft();
        popup.setSidePadding(padding);

        popup.setHeader(R.string.reading__reading_prefs_view__left_tap);
        popup.addItem(R.string.reading__reading_prefs_view__left_tap_backward);
        popup.addItem(R.string.reading__reading_prefs_view__left_tap_forward);
        popup.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(int index) {
                // Index 1 passes true and any other index passes false to setVisibleFlag; unlike
                // the animator settings, no commit follows.
                switch (index) {
                    case 1:
                        feature.setVisibleFlag(true);
                        refreshLabels();
                        break;
                    default:
                        feature.setVisibleFlag(false);
                        refreshLabels();
                        break;
                }
            }
        });

        popup.show();
    }

    /**
     * Timeouts are stored in milliseconds: 2 minutes is 2 × 60 × 1000 = 120000, 5 minutes is
     * 300000 and 10 minutes is 600000, while the forever item stores Integer.MAX_VALUE.
     */
    private void showScreenTimeoutPicker() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }

        popup = new ActionSheet(getContext());
        int padding = FeatureHost.from(getContext()).queryFeature(PdfPageView.class).getTheme().getPagePaddingLeft();
        popup.setSidePadding(padding);

        popup.setHeader(R.string.reading__reading_prefs_view__screen_timeout);
        popup.addItem(R.string.reading__reading_prefs_view__2min);
        popup.addItem(R.string.reading__reading_prefs_view__5min);
        popup.addItem(R.string.reading__reading_prefs_view__10min);
        popup.addItem(R.string.reading__reading_prefs_view__forever);
        popup.setOnSelectListener(new OnSelectListener() {
            @Override
            public void onSelect(int index) {
                // Index 1 and any unexpected index both store 300000, the five minute value, so
                // this default agrees with the default label in refreshLabels.
                switch (index) {
                    case 0:
                        feature.getAnimator().setScreenTimeout(120000);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 2:
                        feature.getAnimator().setScreenTimeout(600000);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 3:
                        feature.getAnimator().setScreenTimeout(Integer.MAX_VALUE);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                    case 1:
                    default:
                        feature.getAnimator().setScreenTimeout(300000);
                        feature.getAnimator().commit();
                        refreshLabels();
                        break;
                }
            }
        });

        popup.show();
    }

    /**
     * Reads every displayed setting back from the feature and its animator and sets each label, so
     * the labels show what was stored rather than what was tapped.
     */
    private void refreshLabels() {
        switch (feature.getAnimator().getPageAnimation()) {
            case THREE_DIMEN:
                animNameView.setText(R.string.reading__reading_prefs_view__anim_3d);
                break;
            case HSCROLL:
                animNameView.setText(R.string.reading__reading_prefs_view__anim_hscroll);
                break;
            case VSCROLL:
                animNameView.setText(R.string.reading__reading_prefs_view__anim_vscroll);
                break;
            case FADE_IN:
                animNameView.setText(R.string.reading__reading_prefs_view__anim_fade_in);
                break;
            case NONE:
                animNameView.setText(R.string.reading__reading_prefs_view__anim_none);
                break;
            case OVERLAP:
            default:
                animNameView.setText(R.string.reading__reading_prefs_view__anim_overlap);
                break;
        }

        switch (feature.getAnimator().getAnnotationStyle()) {
            case BUBBLE:
                annotationNameView.setText(R.string.reading__reading_prefs_view__annotation_style_bubble);
                break;
            case PAPERTAPE:
            default:
                annotationNameView.setText(R.string.reading__reading_prefs_view__annotation_style_note);
                break;
        }

        if (feature.isLeftTapForward()) {
            leftTapView.setText(R.string.reading__reading_prefs_view__left_tap_forward);
        } else {
            leftTapView.setText(R.string.reading__reading_prefs_view__left_tap_backward);
        }

        // A single-line marquee only scrolls while its view is selected, so setSelected(true) here
        // starts the scrolling rather than marking a choice.
        leftTapView.setSingleLine(true);
        leftTapView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        leftTapView.setSelected(true);

        // Each of the two left tap labels is capped at half of the screen width left after
        // subtracting 38dp. On a 1080 px wide screen at density 3, 38dp is 114 px, so each cap is
        // (1080 − 114) / 2 = 483 px.
        leftTapView.setMaxWidth((DisplayUtils.getScreenWidth(getContext()) - DisplayUtils.dipToPx(getContext(), 38.0F)) / 2);
        leftTextView.setMaxWidth((DisplayUtils.getScreenWidth(getContext()) - DisplayUtils.dipToPx(getContext(), 38.0F)) / 2);

        leftTextView.setSingleLine(true);
        leftTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        leftTextView.setSelected(true);


        // Only the three exact values a picker stores get their own labels; any other stored
        // timeout shows the five minute label.
        switch (feature.getAnimator().getScreenTimeout()) {
            case Integer.MAX_VALUE:
                screenTimeoutView.setText(R.string.reading__reading_prefs_view__forever);
                break;
            case 120000:
                screenTimeoutView.setText(R.string.reading__reading_prefs_view__2min);
                break;
            case 600000:
                screenTimeoutView.setText(R.string.reading__reading_prefs_view__10min);
                break;
            case 300000:
            default:
                screenTimeoutView.setText(R.string.reading__reading_prefs_view__5min);
                break;
        }
    }


    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Attach and detach call updateFlags with the same two values in swapped order: (0, 128)
        // here and (128, 0) on detach.
        FeatureHost.from(getContext()).queryFeature(PdfPageView.class).updateFlags(0, 128);
    }

    @Override
    protected void onDetachFromStub() {
        // Preferences are flushed before the flags are updated as the page leaves.
        feature.flushPrefs();
        FeatureHost.from(getContext()).queryFeature(PdfPageView.class).updateFlags(128, 0);
    }
}
