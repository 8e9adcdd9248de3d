/*
 * Checks which child a StatefulView shows for a null model, with and without a custom view. The
 * view is built from a reader's context, and the test expects it to pick up that reader as its
 * settings. With a custom view set, the state code is expected to be 5 and the custom view comes
 * first. Without one, the code is expected to be 0 and the only child is a visible view whose
 * background is a PlaceholderDrawable.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.book.model.PageRange;
import app.privacy.AppLaunch;
import framework.page.PageHost;

/** The state of a page's view in a reader: a placeholder while it has nothing to show. */
@RunWith(RobolectricTestRunner.class)
public class StatefulViewTest {
    @Test
    public void aPageWithoutContentShowsThePlaceholderAndACustomViewHidesIt() throws Exception {
        Activity activity = AppLaunch.launchAndAgree().get();
        File file = new File(activity.getFilesDir(), "state.txt");
        Files.write(file.toPath(), "text".getBytes());
        // The reader is only built, never opened. The test needs it for its context and for the
        // settings check.
        BookReaderView reader = new ReadingProgressController(new PageHost(activity), PageRange.getInstance().loadBook(file), null);
        StatefulView view = new StatefulView(reader.getContext());
        // Nothing but the context is passed in, so the view must find the reader through that
        // context.
        assertSame(reader, view.settings);

        View custom = new View(activity);
        // The custom view is set before setModel, which is where the state and the children are
        // chosen.
        view.setCustomView(custom);
        view.setModel(null);
        assertEquals(5, view.getState().statusCode);
        assertSame(custom, view.getChildAt(0));

        // Without its custom view and with no page, the view shows the placeholder.
        view.setCustomView(null);
        // The model is set again after the custom view is cleared, so the view's state is worked
        // out again.
        view.setModel(null);
        assertEquals(0, view.getState().statusCode);
        // Exactly one child, so the custom view is gone and only the placeholder is left.
        assertEquals(1, view.getChildCount());
        assertEquals(View.VISIBLE, view.getChildAt(0).getVisibility());
        assertEquals(PlaceholderDrawable.class, view.getChildAt(0).getBackground().getClass());
    }
}
