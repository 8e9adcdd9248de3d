/*
 * Wires the click listeners of the reading menu's panel buttons, each found by id in the menu
 * page, to the reader. Most of the buttons build a new panel on each click and hand it to
 * reader.showPanel. The text-to-speech button hides the menu and starts playback instead. The
 * search button builds a popup whose result click closes it and navigates to the hit. The feature
 * passed in is cast to BookReaderView, so bind needs an object of that type.
 */
package app.reader.core.ui.reading;

import android.view.View;

import app.document.view.spread.EpubDocument;
import app.pdf.layout.page.TextSelection;
import app.reader.res.AppResources;
import framework.page.BasePage;

/**
 * The reading menu's buttons that open the reader's panels: each closes the menu and shows its
 * panel over the pages.
 */
final class ReaderPanelButtons {
    /**
     * Only the static bind is used; no instances are made.
     */
    private ReaderPanelButtons() {
    }

    /** Joins the buttons of the menu's panel to the reader. */
    static void bind(final BasePage menu, PdfPageView feature) {
        // A feature that is not a BookReaderView throws ClassCastException here, before any
        // listener is set.
        final BookReaderView reader = (BookReaderView) feature;
        menu.findViewById(AppResources.IdRes.reading__panel_buttons__prefs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.showPanel(new ReadingPrefsView(menu.getContext()));
            }
        });
        menu.findViewById(AppResources.IdRes.reading__panel_buttons__theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.showPanel(new ThemeOptionsView(menu.getContext()));
            }
        });
        menu.findViewById(AppResources.IdRes.reading__panel_buttons__font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.showPanel(new CustomFontListPanel(menu.getContext(), true));
            }
        });
        menu.findViewById(AppResources.IdRes.reading__panel_buttons__search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-element array lets the result listener reach the popup that is built in
                // the same statement; it is filled before the popup is shown, so before any result
                // can be clicked.
                final SearchPopupView[] search = new SearchPopupView[1];
                search[0] = new SearchPopupView(menu.getContext(), new OnResultListener() {
                    @Override
                    public void onResultClick(int index) {
                        // A hit taken: the search closes and the reader turns to the hit's page.
                        TextSelection hit = search[0].getResult(index);
                        // The popup detaches first; a null hit only closes it.
                        search[0].requestDetach();
                        if (hit != null) {
                            reader.navigateTo(hit.range.getStart());
                        }
                    }
                });
                reader.showPanel(search[0]);
            }
        });
        menu.findViewById(AppResources.IdRes.reading__panel_buttons__tts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button opens no panel: it hides the menu and starts reading aloud.
                reader.hideMenu();
                reader.play();
            }
        });
        menu.findViewById(AppResources.IdRes.reading__panel_buttons__brightness).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reader.showPanel(new BrightnessOptionsView(menu.getContext()));
            }
        });
        // The page index is clamped to at least 0 and becomes the middle part of an EPUB position
        // with 0 on both sides. Example: index -1 gives (0, 0, 0) and index 12 gives (0, 12, 0).
        menu.findViewById(AppResources.IdRes.reading__panel_buttons__error).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error is at the page shown: a text book's pages stand for its paragraphs.
                reader.showPanel(new SendErrorView(menu.getContext(), reader.getBook(),
                        EpubDocument.createPosition(0, Math.max(0, reader.getCurrentPageIndex()), 0),
                        menu.getString(AppResources.StringRes.reading__send_error_view__category), reader.getTitle(), false));
            }
        });
    }
}
