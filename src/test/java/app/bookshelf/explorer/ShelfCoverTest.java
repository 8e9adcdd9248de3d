/*
 * Checks the cover drawable used for shelf books. A shelf cell binds a text book, and its cover's
 * private title drawable, read by reflection, must carry the name without extension and the TXT
 * format. The cover must have the grid frame's padding and no loaded picture. A cover built bare,
 * without a frame, is then bound to a store book and to a notes record, and a fade-in still
 * running must end when the next record is bound.
 */
package app.bookshelf.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.book.BookInfo;
import app.book.model.BookItem;
import app.book.model.BookType;
import app.book.model.PageRange;
import app.cloud.books.BookNote;
import app.privacy.AppLaunch;
import app.privacy.MainController;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources.DrawableIds;
import app.reader.ui.widget.PageDrawableBase;
import app.reader.ui.widget.PageObject;
import app.reader.ui.widget.ResourceDrawables;
import framework.page.FeatureHost;

/** A shelf book's cover (PageObject): its plain cover with the book's name and format until a picture loads, in its frame. */
@RunWith(RobolectricTestRunner.class)
public class ShelfCoverTest {

    private static PageDrawableBase titleOf(PageObject cover) throws Exception {
        // titleDrawable is private, so it is read by reflection; renaming that field makes these
        // tests throw NoSuchFieldException.
        Field field = PageObject.class.getDeclaredField("titleDrawable");
        field.setAccessible(true);
        return (PageDrawableBase) field.get(cover);
    }

    /**
     * Launches the app and agrees, then hands back the shelf page's context for building covers.
     */
    private static Context shelfContext() throws Exception {
        android.app.Activity activity = AppLaunch.launchAndAgree().get();
        MainController main = (MainController) FeatureHost.from(activity).queryFeature(ReaderFeature.class);
        return main.getHome().getCurrentPage().getContext();
    }

    @Test
    public void aShelfGridCellShowsTheBooksPlainCoverWithItsNameInTheGridsFrame() throws Exception {
        Context context = shelfContext();
        File file = new File(context.getFilesDir(), "Long Novel.txt");
        Files.write(file.toPath(), "A line.\n".getBytes(StandardCharsets.UTF_8));
        BookItem book = PageRange.getInstance().loadBook(file);
        shadowOf(Looper.getMainLooper()).idle();

        // The fully qualified name picks the bookshelf class of this name, not the registry class
        // imported above.
        app.main.reader.ui.bookshelf.PageRange cell = new app.main.reader.ui.bookshelf.PageRange(context);
        cell.setItemData(book);
        PageObject cover = (PageObject) cell.getCoverDrawable();
        // The name is the file name less its .txt extension.
        assertEquals("Long Novel", titleOf(cover).getBookName());
        assertEquals(BookType.TXT, titleOf(cover).getBookType());
        // A text book has no picture to load: the plain cover stays.
        assertFalse(cover.isCoverLoaded());
        assertTrue(cover.hasFrame());
        Rect frame = new Rect();
        // The frame's padding comes from the grid shadow drawable, and the cover's padding must
        // equal it.
        ResourceDrawables.getDrawable(context, DrawableIds.general__shared__book_grid_shadow).getPadding(frame);
        Rect padding = new Rect();
        cover.getPadding(padding);
        assertEquals(frame, padding);
        // Drawing at 200 by 300 must not throw; nothing is asserted about the pixels.
        cover.setBounds(0, 0, 200, 300);
        cover.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aStoreBookOrANotesRecordIsNamedByItsTitleAndFormatAndAFadeInEndsOnTheNextBinding() throws Exception {
        Context context = shelfContext();
        PageObject cover = new PageObject(context, 0, false);
        // Built with these arguments, the cover has no frame.
        assertFalse(cover.hasFrame());

        BookInfo store = new BookInfo();
        store.mTitle = "Store Book";
        // A BookInfo with only a title set gets the EPUB format.
        cover.bindBookItem(store);
        assertEquals("Store Book", titleOf(cover).getBookName());
        assertEquals(BookType.EPUB, titleOf(cover).getBookType());

        // Starting a fade-in over a 10 by 10 rect sets the cover animating.
        cover.startFadeIn(new Rect(0, 0, 10, 10), 300);
        assertTrue(cover.isAnimating());
        BookNote note = BookNote.fromNewFormat(new JSONObject().put("title", "Noted").put("format", "pdf"));
        // Binding the next record ends the fade-in at once and replaces the name and the format.
        cover.bindBookInfo(note);
        assertFalse(cover.isAnimating());
        assertEquals("Noted", titleOf(cover).getBookName());
        assertEquals(BookType.PDF, titleOf(cover).getBookType());
        // A format of no known name gets the plain EPUB cover.
        assertNull(BookType.fromString("mobi"));
    }
}
