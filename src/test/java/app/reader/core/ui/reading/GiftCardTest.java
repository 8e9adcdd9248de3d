/*
 * Checks the gift card's "from" line and its message text. It fills a bare Gift with only a giver
 * id and a message and renders it on an inflated card. It then adds a nickname and renders the
 * same gift again on the same card. Each time the expected text is built from the same string
 * resource and time formatter the card uses, so the assertions do not depend on the clock or the
 * locale.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cloud.books.Gift;
import app.reader.res.AppResources;
import app.reader.ui.widget.TimeFormatter;

/** A gift's card: who gave the book (the nickname, else the user id), the words and when. */
@RunWith(RobolectricTestRunner.class)
public class GiftCardTest {

    @Test
    public void theCardNamesTheGiverByNicknameElseByIdWithTheWordsAndTheirDate() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflating with a null root gives the card view itself as the returned object, which the
        // cast relies on.
        GiftCardView card = (GiftCardView) LayoutInflater.from(activity).inflate(AppResources.LayoutIds.reading__gift_view, null);
        Gift gift = new Gift();
        // Only the user id is set, so the first render has no nickname and must fall back to
        // "10086".
        gift.mGiver.mUserId = "10086";
        gift.mMessage = "Enjoy it";
        card.setGiftCart(gift);
        TextView from = card.findViewById(AppResources.IdRes.reading__gift_view__from);
        // The test relies on a freshly built Gift already carrying a time, since mTime is read
        // without being set.
        String date = TimeFormatter.format(activity, gift.mTime.getTime());
        assertEquals(activity.getString(AppResources.StringRes.reading__gift_view__from, "10086", date), from.getText().toString());
        assertEquals("Enjoy it", ((TextView) card.findViewById(AppResources.IdRes.reading__gift_view__msg)).getText().toString());

        gift.mGiver.mNickName = "Ann";
        // The card is rendered again from the same gift object, and the already fetched TextView
        // is re-read, so the card has to update its existing view.
        card.setGiftCart(gift);
        // An empty date is passed and only the prefix is compared, so this holds only while the
        // date placeholder is the last part of the string resource.
        assertTrue(from.getText().toString().startsWith(activity.getString(AppResources.StringRes.reading__gift_view__from, "Ann", "")));
    }
}
