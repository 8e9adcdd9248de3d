/*
 * Robolectric tests of the reader's current page view. The open helper hands a book to the reader
 * feature and polls the main looper until a GiftPageView with a rendered drawable is current. The
 * first test checks that a plain book shows no gift card, and that a book the cloud cache records
 * as a gift shows the giver's card once a laid-out frame page is shown. The other tests check that
 * a page providing its own view swaps it in for the placeholder until it is recycled, and that a
 * video starts again after its surface texture is destroyed and made again.
 */
package app.reader.core.ui.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowEnvironment;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.cloud.books.BookRef;
import app.cloud.books.CloudBookManager;
import app.cloud.books.Gift;
import android.graphics.Rect;

import app.api.book.PurchasedBook;
import app.document.view.spread.AnchorRange;
import app.document.view.spread.DefaultPageFlow;
import app.document.view.spread.EpubDocument;
import app.document.view.spread.FileEntry;
import app.document.view.spread.FlowPageView;
import app.document.view.spread.PageDrawableBase;
import app.document.view.spread.PositionIndexMap;
import app.pdf.layout.page.PageTileCache;
import app.privacy.AppLaunch;
import app.privacy.MainActivity;
import app.reader.core.ui.ReaderFeature;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

/** A book's pages are shown by a gift page view; a gifted book's first chapter carries its giver's card. */
@RunWith(RobolectricTestRunner.class)
public class GiftPageTest {
    /**
     * Before every test, external storage is reported as mounted, so code that checks the storage
     * state finds it available.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Opens the book, then polls up to 500 times, 10 ms apart, which is about five seconds. It
     * stops when the reader's current presenter is a GiftPageView whose drawable exists and is
     * rendered. It then draws the page bitmap and drains the looper once more. If no such page
     * appears it throws AssertionError.
     */
    private static GiftPageView open(MainActivity activity, BookItem book) throws Exception {
        FeatureHost.from(activity).queryFeature(ReaderFeature.class).openBook(book);
        for (int i = 0; i < 500; i++) {
            BookReaderView reader = activity.getContentController().getReader();
            if (reader != null && reader.getPagesView().getFlowPagesView().getCurrentPagePresenter() instanceof GiftPageView) {
                GiftPageView page = (GiftPageView) reader.getPagesView().getFlowPagesView().getCurrentPagePresenter();
                if (page.getPageDrawable() != null && page.getPageDrawable().isRendered()) {
                    reader.getPagesView().getFlowPagesView().drawPageBitmap();
                    shadowOf(Looper.getMainLooper()).idle();
                    return page;
                }
            }
            // The loop both sleeps and idles because idle alone only runs tasks already posted to
            // the paused main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Returns the first direct child that is a GiftCardView, or null. Nested views are not
     * searched.
     */
    private static GiftCardView card(GiftPageView page) {
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof GiftCardView) {
                return (GiftCardView) page.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aGiftedBooksFirstPageShowsTheGiversCardAnOwnBookNone() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        // The book is a plain text file with no cloud record. Its page has no card, and its
        // drawable is the reader's current tile.
        File own = new File(activity.getFilesDir(), "own.txt");
        Files.write(own.toPath(), "text".getBytes());
        GiftPageView page = open(activity, PageRange.getInstance().loadBook(own));
        assertNull(card(page));
        assertEquals(page.getPageDrawable(), activity.getContentController().getReader().getCurrentTile());

        File gifted = new File(activity.getFilesDir(), "gifted.txt");
        Files.write(gifted.toPath(), "a gift".getBytes());
        BookItem book = PageRange.getInstance().loadBook(gifted);
        // The cloud's record of the book: a gift with its giver's words.
        PurchasedBook data = new PurchasedBook();
        // The record carries the loaded book's uuid, so both refer to the same book.
        data.mBookUuid = book.getBookUuid();
        BookRef ref = new BookRef(data);
        Gift gift = new Gift();
        gift.mGiver.mNickName = "Ann";
        gift.mMessage = "Enjoy it";
        ref.setRedeemMessage(gift);
        // The cloud manager's private cache is read by reflection, and its putBooks method is
        // invoked with a one-item list. This puts the gift record in place before the book is
        // opened again.
        Field cache = CloudBookManager.class.getDeclaredField("cache");
        cache.setAccessible(true);
        Object books = cache.get(CloudBookManager.getInstance());
        java.lang.reflect.Method put = books.getClass().getMethod("putBooks", java.util.List.class);
        put.setAccessible(true);
        put.invoke(books, Collections.singletonList(ref));

        // The page view is taken again because opening the book anew may leave a different view
        // current.
        page = open(activity, book);
        // A text page has no frame for the card.
        assertNull(card(page));

        // A book's frame page (the engine pads a chapter's head with one) at its first chapter carries the card.
        PageDrawableBase epub = new PageDrawableBase(null);
        // A new, empty temp file with an .epub suffix is opened as the document. Layout of
        // position (0, 0, 0) must finish within 5000 ms before a frame page can be built on its
        // range.
        File file = File.createTempFile("book", ".epub", activity.getFilesDir());
        epub.open(file.toURI().toString(), new DefaultPageFlow(), new PositionIndexMap());
        AnchorRange span = (AnchorRange) epub.createLocation(EpubDocument.createPosition(0, 0, 0));
        assertTrue(epub.awaitLayout(span, 5000));
        FileEntry style = new FileEntry();
        style.drawable = new android.graphics.drawable.ColorDrawable(android.graphics.Color.WHITE);
        // The anonymous subclass fixes the content bounds at 400 by 600, and the style carries a
        // white drawable.
        FlowPageView frame = new FlowPageView(epub.getEngine(), span, style, new PageTileCache(), null) {
            @Override
            public Rect getContentBounds() {
                return new Rect(0, 0, 400, 600);
            }
        };
        BookReaderView reader = activity.getContentController().getReader();
        reader.getPagesView().showPage(frame);
        // This uses the same polling as open: up to 500 rounds of 10 ms until the frame reports
        // rendered. After that the page bitmap is drawn and the looper drained.
        for (int i = 0; i < 500 && !frame.isRendered(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.getPagesView().getFlowPagesView().drawPageBitmap();
        shadowOf(Looper.getMainLooper()).idle();
        // The card is looked up on the page view returned by the second open, after the frame was
        // shown in the reader.
        GiftCardView card = card(page);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Enjoy it", ((TextView) card.findViewById(AppResources.IdRes.reading__gift_view__msg)).getText().toString());
        // The giver line only has to contain the nickname, so other words around it do not fail
        // the test.
        assertTrue(((TextView) card.findViewById(AppResources.IdRes.reading__gift_view__from)).getText().toString().contains("Ann"));
    }

    @Test
    public void aPageWithAViewOfItsOwnShowsItInPlaceOfTheDrawnPageTillItIsReleased() throws Exception {
        MainActivity activity = (MainActivity) AppLaunch.launchAndAgree().get();
        File own = new File(activity.getFilesDir(), "video.txt");
        Files.write(own.toPath(), "text".getBytes());
        GiftPageView page = open(activity, PageRange.getInstance().loadBook(own));
        // A bare FrameLayout is the page's own view. VideoPage reuses the shown page's handle and
        // returns that layout from getCustomView.
        View video = new android.widget.FrameLayout(activity);
        Page shown = page.getPage();
        class VideoPage implements Page, CustomViewProvider {
            public app.pdf.layout.page.PageHandle getHandle() { return shown.getHandle(); }
            public boolean isEnabled() { return true; }
            public Object getContent() { return this; }
            public View getCustomView() { return video; }
        }
        // Setting a page that is a CustomViewProvider puts its view into pageContent and hides the
        // placeholder.
        page.setPage(new VideoPage());
        assertTrue(page.hasCustomView());
        assertEquals(View.GONE, page.placeholder.getVisibility());
        assertEquals(page.pageContent, video.getParent());

        // Recycling detaches the custom view first. Then the original page is set back, and the
        // placeholder shows again.
        page.recycleCustomView();
        assertNull(video.getParent());
        page.setPage(shown);
        assertEquals(false, page.hasCustomView());
        assertEquals(View.VISIBLE, page.placeholder.getVisibility());
    }

    @Test
    public void aVideoPlaysAgainOnceItsSurfaceIsMadeAgain() {
        // A one-element array lets the lambda store the player it sees created.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((made, shadow) -> {
            player[0] = made;
            // As on a device: a call in a state that does not allow it throws.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
        // Registers media info for the URL with a duration of 10000 ms and no preparation delay,
        // so the shadow player can prepare it. The create listener is cleared right after the view
        // is built, so only the view's player is captured.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://example.com/ad.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        VideoTextureView video = new VideoTextureView(RuntimeEnvironment.getApplication(), null);
        ShadowMediaPlayer.setCreateListener(null);
        TextureView.SurfaceTextureListener surface = video.getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(0);
        // The surface is made available first. Then the path is set and the looper drained, so
        // preparation runs.
        surface.onSurfaceTextureAvailable(texture, 100, 100);
        video.setVideoPath("http://example.com/ad.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolled out and back: the surface goes and comes again.
        surface.onSurfaceTextureDestroyed(texture);
        surface.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // Under EMULATE, a start in a state that forbids it throws instead of being ignored.
        // Reaching STARTED after the click shows the player was playable again on the new surface.
        video.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
    }
}
