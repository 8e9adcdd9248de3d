/*
 * Lists the registered fonts for one script at a time and stores the tapped one in the page view's
 * animator as the Chinese or English font. rebuildFontList reloads the fonts from FontRegistry and
 * sorts them. It takes out the entry keyed by Strings.decode("") and inflates one row per font of
 * the current mode. refreshViews then binds those rows and marks the one matching the stored font.
 * Each choice calls applySettings, and detaching applies settings again when closeOnDetach is set.
 */
package app.reader.core.ui.reading;

import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.ui.swipeback.PanelView;
import framework.page.PageHost;
import app.reader.common.ui.SelectionSource;
import app.reader.core.domain.font.FontRegistry;
import app.reader.core.domain.font.FontRegistry.FontFile;
import app.reader.core.domain.font.FontRegistry.FontItem;
import app.reader.ui.widget.TabBar;
import app.reader.ui.widget.TitleBar;
import app.reader.core.util.Strings;
import app.reader.res.R;

/** 自定义字体页面 */
public class CustomFontListPanel extends PanelView {
	private final PdfPageView pageView;

	private final TabBar tabBar;
	/**
	 * Chooses which script the list shows and which animator setter a tap uses. The tab listener
	 * changes it.
	 */
	private boolean chineseMode = true;
	/**
	 * Sorted so that fonts of the current mode come first, because refreshViews pairs row i with
	 * fonts.get(i).
	 */
	private final ArrayList<FontItem> fonts = new ArrayList<FontItem>();
	private FontFile defaultFont = null;
	private TextView defaultFontLabel = null;
	private final LinearLayout fontListContainer;
	private final boolean closeOnDetach;
	private final View defaultPanel;
	private final View scrollView;
	private final TitleBar titleBar;

	public CustomFontListPanel(PageHost host, boolean closeOnDetach) {
		super(host);

		pageView = getContext().queryFeature(PdfPageView.class);
		titleBar = (TitleBar) findViewById(R.id.reading__custom_font_list_view__header);
		titleBar.setLeftTitle(R.string.reading__custom_font_list_view__dk_title);
		titleBar.addButton(getContext().getResources().getDrawable(R.drawable.reading__custom_font_list_view__add_font_dark)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getContext().queryFeature(PdfPageView.class).addCustomFont();
			}
		});
		tabBar = (TabBar) findViewById(R.id.reading__custom_font_list_view__tab);

		defaultFontLabel = (TextView) findViewById(R.id.reading__custom_font_list_view__defautl_font);
		fontListContainer = (LinearLayout) findViewById(R.id.reading__custom_font_list_view__list);
		this.closeOnDetach = closeOnDetach;

		defaultPanel = findViewById(R.id.reading__custom_font_list_view__default_panel);

		scrollView = findViewById(R.id.reading__custom_font_list_view__scrollview);
		int paddingX = pageView.getTheme().getPagePaddingLeft();
		scrollView.setPadding(paddingX, 0, paddingX, 0);

		// chineseMode is still true here, so tab 0 is selected before the listener is attached.
		if (chineseMode) {
			tabBar.selectTab(0);
		} else {
			tabBar.selectTab(1);
		}

		rebuildFontList();

		tabBar.setOnDelayedSelectionChangeListener(new SelectionSource.SelectionChangeListener() {
			@Override
			public void onSelectionChanged(SelectionSource source, View oldView, View newView, boolean selected) {
				// Only the newly selected tab triggers a rebuild; the callback for the tab losing
				// selection is ignored.
				if (selected) {
					chineseMode = tabBar.getSelectedIndex() == 0;
					rebuildFontList();
				}
			}
		});

		defaultPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chineseMode) {
					// The default panel stores the Strings.decode("") key instead of a file URI,
					// for whichever script is active.
					saveChineseFont(Strings.decode(""));
				} else {
					saveEnglishFont(Strings.decode(""));
				}
				refreshViews();
			}
		});
	}

	private void saveChineseFont(String fontFileUri) {
		pageView.getAnimator().setChineseFont(fontFileUri);
		pageView.applySettings();
	}

	private void saveEnglishFont(String fontFileUri) {
		pageView.getAnimator().setEnglishFont(fontFileUri);
		pageView.applySettings();
	}

	private void rebuildFontList() {
		fonts.clear();
		fonts.addAll(Arrays.asList(FontRegistry.getInstance().getFonts()));

		defaultFontLabel.setText(chineseMode ? R.string.reading__custom_font_list_view__default : R.string.reading__custom_font_list_view__default_en);
		// 当前模式的字体排在前面，使列表项与 fonts 的下标一一对应
		Collections.sort(fonts, new Comparator<FontItem>() {
			private Collator collator = Collator.getInstance(Locale.CHINESE);

			@Override
			public int compare(FontItem lhs, FontItem rhs) {
				if (lhs.isChinese() != rhs.isChinese()) {
					if (chineseMode) {
						// Example in Chinese mode: [EnB, ZhB, ZhA] sorts to [ZhA, ZhB, EnB]. A
						// Chinese-locale Collator orders names only within the same script.
						return lhs.isChinese() ? -1 : 1;
					} else {
						return lhs.isChinese() ? 1 : -1;
					}
				}
				return collator.compare(lhs.getName(), rhs.getName());
			}
		});

		for (FontItem font : fonts) {
			if (font.getKey().equals(Strings.decode(""))) {
				// The first font with the Strings.decode("") key is kept in defaultFont and
				// dropped from the list. Breaking right after remove stops the for-each loop from
				// continuing over the changed list.
				defaultFont = (FontFile) font;
				fonts.remove(defaultFont);
				break;
			}
		}

		scrollView.scrollTo(0, 0);

		fontListContainer.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (FontItem font : fonts) {
			// Rows are made only for fonts of the current mode, which the sort placed first, so
			// the row count equals that leading run.
			if ((!chineseMode && font.isChinese()) || (chineseMode && !font.isChinese())) {
				continue;
			}

			View fontView = inflater.inflate(R.layout.reading__custom_font_view, fontListContainer, false);
			fontListContainer.addView(fontView);

			final FontFile fontFile = (FontFile) font;
			fontView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fontFile.isDefault()) {
						if (chineseMode) {
							saveChineseFont(Strings.decode(""));
						} else {
							saveEnglishFont(Strings.decode(""));
						}
					} else {
						if (chineseMode) {
							saveChineseFont(Uri.fromFile(fontFile.getFile()).toString());
						} else {
							saveEnglishFont(Uri.fromFile(fontFile.getFile()).toString());
						}
					}
					refreshViews();
				}
			});
		}

		refreshViews();
	}

	private boolean bindFontItem(View fontItemView, final FontFile font) {
		TextView fontNameView = (TextView) fontItemView.findViewById(R.id.reading__custom_font_view__font_name);
		View fontDefaultTagView = fontItemView.findViewById(R.id.reading__custom_font_view__as_default);

		try {
			// The tag holds the font whose typeface is already applied, so later refreshes skip
			// reloading the file. The tag is set only after a typeface loads.
			if (fontNameView.getTag() != font) {
				Typeface typeface = null;
				if (font.isDefault()) {
					// Default entries preview in the system Chinese font file from ReaderEnv.
					typeface = Typeface.createFromFile(ReaderEnv.get().getSystemFontFileZh());
				} else {
					typeface = Typeface.createFromFile(font.getFile());
				}
				if (typeface != null) {
					fontNameView.setTypeface(typeface);
					fontNameView.setTag(font);
				}
			}
		} catch (Exception exception) {
			// A font that fails to load keeps its previous typeface and tag, and the row still
			// gets its name and selection state below.
			exception.printStackTrace();
		}

		fontNameView.setText(font.getName());
		if (font.isDefault()) {
			if (chineseMode) {
				fontDefaultTagView.setSelected(pageView.getAnimator().getChineseFont().equals(Strings.decode("")));
			} else {
				fontDefaultTagView.setSelected(pageView.getAnimator().getEnglishFont().equals(Strings.decode("")));
			}
		} else {
			if (chineseMode) {
				fontDefaultTagView.setSelected(pageView.getAnimator().getChineseFont().equals(Uri.fromFile(font.getFile()).toString()));
			} else {
				fontDefaultTagView.setSelected(pageView.getAnimator().getEnglishFont().equals(Uri.fromFile(font.getFile()).toString()));
			}
		}
		// Tells refreshViews whether some row matched, which decides whether the default panel is
		// forced on.
		return fontDefaultTagView.isSelected();
	}

	@Override
	public void reload() {
		rebuildFontList();
	}

	@Override
	protected void refreshViews() {
		super.refreshViews();

		tabBar.setVisibility(View.GONE);

		boolean hasSelectedFont = false;
		for (int i = 0; i < fontListContainer.getChildCount(); ++i) {
			View fontItemView = fontListContainer.getChildAt(i);
			FontFile font = (FontFile) fonts.get(i);
			if (bindFontItem(fontItemView, font)) {
				hasSelectedFont = true;
			}
		}

		View fontDefaultTagView = defaultPanel.findViewById(R.id.reading__custom_font_view__as_default);
		if (chineseMode) {
			fontDefaultTagView.setSelected(pageView.getAnimator().getChineseFont().equals(Strings.decode("")));
		} else {
			fontDefaultTagView.setSelected(pageView.getAnimator().getEnglishFont().equals(Strings.decode("")));
		}
		// In Chinese mode the default panel is shown as selected when no row matched the stored
		// font. English mode leaves it unselected in that case.
		if (!hasSelectedFont && chineseMode) {
			fontDefaultTagView.setSelected(true);
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.reading__custom_font_list_view;
	}

	@Override
	protected void onDetachFromStub() {
		super.onDetachFromStub();
		// Settings are applied again as the panel leaves only when closeOnDetach was passed as
		// true.
		if (closeOnDetach) {
			getContext().queryFeature(PdfPageView.class).applySettings();
		}
	}
}
