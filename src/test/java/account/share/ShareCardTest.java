/*
 * Robolectric tests of how ShareCardView binds its source. A book card fills its code, hint, title
 * and line and stays busy while its cover is missing. A note card without lines shows the comment
 * label. A note card with two lines splits the card's line budget between the comment and the
 * quote by their lengths.
 */
package account.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.api.book.BookInfo;
import app.reader.res.R;

/** The card picture that a share to a platform carries (past the network check that stops the share here). */
@RunWith(RobolectricTestRunner.class)
public class ShareCardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static BookInfo walden() {
        BookInfo book = new BookInfo();
        book.mBookUuid = "b1";
        book.mTitle = "Walden";
        book.mAuthors = new String[]{"H. D. Thoreau"};
        return book;
    }

    /**
     * Builds a string of count "x" characters so that only the length of a line matters.
     */
    private static String repeat(int count) {
        return "x".repeat(count);
    }

    /**
     * Counts the views under view whose shown text contains text; with FIND_VIEWS_WITH_TEXT the
     * match ignores case.
     */
    private static int shownText(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    @Test
    public void aBookCardCarriesItsLinkAsACodeAndItsLine() {
        ShareCardView card = new ShareCardView(context, "weibo");
        card.bindSource(ShareContent.ShareType.BOOK, walden(), new String[]{"A year by a pond"}, "");
        // The card is busy right after binding, before the main looper has run any of its work.
        assertTrue(card.isBusy());
        shadowOf(Looper.getMainLooper()).idle();

        // the code is drawn, but the book has no cover picture yet: still busy (the dialog waits five seconds at most)
        assertTrue(card.isBusy());
        assertNotNull(((ImageView) card.findViewById(R.id.account__share_bitmap_factory_view__qrcode)).getDrawable());
        assertEquals(context.getString(R.string.share_qrcode_hint),
                ((TextView) card.findViewById(R.id.account__share_bitmap_factory_view__hint)).getText().toString());
        assertEquals("Walden", ((TextView) card.findViewById(R.id.account__share_bitmap_factory_view__title)).getText().toString());
        // the line, indented two spaces of a character's width
        assertTrue(((TextView) card.findViewById(R.id.account__share_bitmap_factory_view__pub_text)).getText().toString().endsWith("A year by a pond"));
        // A book card hides the quote view; only the line view is shown.
        assertEquals(View.GONE, card.findViewById(R.id.account__share_bitmap_factory_view__pub_content).getVisibility());
    }

    @Test
    public void aNoteCardWithoutLinesIsLabelledAComment() {
        ShareCardView card = new ShareCardView(context, "weibo");
        card.bindSource(ShareContent.ShareType.NOTE, walden(), null, "");
        // Exactly one view in the card shows the comment label.
        assertEquals(1, shownText(card, context.getString(R.string.share_source_comment)));
    }

    @Test
    public void aNoteCardSharesItsLinesBetweenTheCommentAndTheQuoteByLength() {
        ShareCardView card = new ShareCardView(context, "weibo");
        card.bindSource(ShareContent.ShareType.NOTE, walden(), new String[]{repeat(34), repeat(170)}, "");
        // 34 of 204 characters: 5 of the card's 27 lines (at least the comment's 2, leaving the quote its 5)
        assertEquals(5, ((TextView) card.findViewById(R.id.account__share_bitmap_factory_view__pub_text)).getMaxLines());
        // The quote gets the rest of the budget: 27 − 5 = 22 lines.
        assertEquals(22, ((TextView) card.findViewById(R.id.account__share_bitmap_factory_view__pub_content)).getMaxLines());

        ShareCardView longComment = new ShareCardView(context, "weibo");
        longComment.bindSource(ShareContent.ShareType.NOTE, walden(), new String[]{repeat(1000), repeat(170)}, "");
        // The comment would take about 23 of the 27 lines (1000 of 1170 characters), but the quote
        // keeps its minimum of 5, so the comment gets 22.
        assertEquals(22, ((TextView) longComment.findViewById(R.id.account__share_bitmap_factory_view__pub_text)).getMaxLines());
        assertEquals(5, ((TextView) longComment.findViewById(R.id.account__share_bitmap_factory_view__pub_content)).getMaxLines());
    }
}
