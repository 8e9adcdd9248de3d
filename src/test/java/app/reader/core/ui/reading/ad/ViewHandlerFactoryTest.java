/*
 * Checks that ViewHandlerFactory.createHandler gives a NullViewHandler while the shared
 * PrivacyManager2 is declined, and an AdViewFactory once it is agreed. The same singleton is
 * flipped in place, so decline must come before agree.
 */
package app.reader.core.ui.reading.ad;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.books.reader.ui.reading.ad.AdViewFactory;
import app.privacy.PrivacyManager2;

@RunWith(RobolectricTestRunner.class)
public class ViewHandlerFactoryTest {

    @Test
    public void theReaderGetsAdCardsOnlyOnceThePrivacyIsAgreed() {
        PrivacyManager2 privacy = PrivacyManager2.getInstance();
        privacy.decline();
        ViewHandlerFactory factory = new ViewHandlerFactory();
        assertTrue(factory.createHandler(privacy, null, null) instanceof NullViewHandler);

        privacy.agree();
        assertTrue(factory.createHandler(privacy, null, null) instanceof AdViewFactory);
    }
}
