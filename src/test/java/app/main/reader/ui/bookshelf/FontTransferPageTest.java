/*
 * Checks the font transfer popup end to end. A font file is placed in the user font directory, and
 * the app is started with consent given. The page is then shown as a popup on the main
 * controller's page host, and both its rendered list and its JSON listing must show exactly that
 * one file.
 */
package app.main.reader.ui.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.R;
import framework.page.FeatureHost;

/** The font upload page on the started main screen lists the user's fonts. */
@RunWith(RobolectricTestRunner.class)
public class FontTransferPageTest {

    @Test
    public void theFontPageListsTheFonts() throws Exception {
        // The file must exist before the page is built. Only its name is checked, so sixteen zero
        // bytes of content are enough.
        try (FileOutputStream out = new FileOutputStream(new File(ReaderEnv.get().getUserFontDirectory(), "Serif.ttf"))) {
            out.write(new byte[16]);
        }
        Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        FontTransferPage page = new FontTransferPage(main.getPageHost());
        main.showPopup(page);
        // Showing the popup posts work to the paused main looper, and draining it fills the list
        // before the view lookup below.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup fonts = (ViewGroup) activity.getWindow().getDecorView().findViewById(R.id.bookshelf__font_transfer_view__fonts);
        assertEquals(1, fonts.getChildCount());
        assertEquals("Serif.ttf", ((TextView) fonts.getChildAt(0)).getText().toString());
        assertEquals(1, new JSONArray(page.buildFontListJson()).length());

        // Closes the popup and drains the looper so no posted work is left pending when the test
        // ends.
        page.requestBack();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
