package app.audio.menu;

import android.view.View;

import app.book.model.CloudChapterBook;
import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;

/** The player's purchase button: once the privacy terms are agreed ({@code PurchasePrivacyCallback}), buying starts. */
class PurchaseClickListener implements View.OnClickListener {
    private final AudioPlayerPage page;
    private final CloudChapterBook book;

    PurchaseClickListener(AudioPlayerPage page, CloudChapterBook book) {
        this.page = page;
        this.book = book;
    }

    @Override
    public void onClick(View v) {
        // Nothing is bought here. PurchasePrivacyCallback starts the purchase on yes and detaches
        // the page on no.
        PrivacyManager2.getInstance().checkPrivacyAgreed(new PurchasePrivacyCallback(page, book), Strings.decode(""));
    }
}
