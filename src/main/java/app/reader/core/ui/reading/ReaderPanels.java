package app.reader.core.ui.reading;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.reader.res.AppResources;
import app.reading.translation.TranslationSettingsFragment;
import app.reading.translation.TranslationStorage;
import framework.page.PageHost;

/**
 * The selection bar's dictionary panel: the text looked up, and a button to the offline
 * dictionaries (the ones kept in the dictionaries' folder), which the reader shows as a panel.
 */
public class ReaderPanels {
    /** Told when a look-up is done. */
    public interface Callback {
        void onFinished();
    }

    /** Hears whether a toolbar shows with its panel open (its title) or closed. */
    public interface DisplayMode {
        void onOpened();

        void onClosed();
    }

    /**
     * Told when the bar should go; openDictionaries calls it before its panel shows.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final OnDismissListener dismissListener;
    private final PdfPageView reader;
    private final LinearLayout contentView;
    private final TextView wordView;
    private final TextView dictsButton;

    public ReaderPanels(Context context, OnDismissListener dismissListener, PdfPageView reader) {
        this.context = context;
        this.dismissListener = dismissListener;
        this.reader = reader;
        // The looked-up text sits above the dictionaries button, in the order they are added.
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        wordView = new TextView(context);
        dictsButton = new TextView(context);
        dictsButton.setText(AppResources.StringRes.reading__translation_settings__header);
        dictsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDictionaries();
            }
        });
        contentView.addView(wordView);
        contentView.addView(dictsButton);
    }

    public View getContentView() {
        return contentView;
    }

    /** Shows the text to look up; the look-up is done once it shows. */
    public void lookUp(String text, Callback callback) {
        wordView.setText(text);
        // A null callback is allowed and is then simply not told.
        if (callback != null) {
            callback.onFinished();
        }
    }

    /**
     * Only makes the content visible; the text shown stays as last set.
     */
    public void onBarShown() {
        contentView.setVisibility(View.VISIBLE);
    }

    /** The bar went: the text looked up goes with it. */
    public void onBarHidden() {
        wordView.setText("");
    }

    /** The dictionaries' panel over the reader, listing the dictionaries kept; the bar goes. */
    void openDictionaries() {
        List<TranslationSettingsFragment.DictItem> dicts = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable; the list is then empty
        // and the panel still opens.
        File[] files = new File(TranslationStorage.baseDir).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Only a dot after the first character cuts the extension: "en.dict" lists as
                // "en", while ".hidden" and "words" keep their full names.
                int dot = name.lastIndexOf('.');
                dicts.add(new TranslationSettingsFragment.DictItem(dot > 0 ? name.substring(0, dot) : name,
                        Formatter.formatShortFileSize(context, file.length()), "", name));
            }
        }
        // The bar is dismissed before the panel shows, even when no dictionaries were found.
        dismissListener.onDismiss();
        // The context must be a PageHost, or this cast throws.
        reader.showPanel(new TranslationSettingsFragment((PageHost) context, dicts));
    }
}
