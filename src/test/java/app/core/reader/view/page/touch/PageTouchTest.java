/*
 * Exercises the reader's gesture handlers under Robolectric against a PdfPageView built as a
 * dynamic proxy. The proxy answers from the answers map, records selectAnnotation calls in heard,
 * and otherwise returns false for boolean, 0 for int and null for the rest. The feed helper
 * replays MotionEvents the way the reading view does. Each test compares heard, in order, with the
 * callbacks it expects. Tests that need a laid-out page call openBookPage first: it opens an EPUB
 * document, waits for layout and stores the current page and tile in answers. tearDown closes that
 * document.
 */
package app.core.reader.view.page.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.ui.scroll.GestureHandler;
import app.document.view.spread.AnchorRange;
import app.document.view.spread.DefaultPageFlow;
import app.document.view.spread.EpubDocument;
import app.document.view.spread.FileEntry;
import app.document.view.spread.PageDrawableBase;
import app.document.view.spread.PositionIndexMap;
import app.pdf.layout.page.DocumentModel;
import app.pdf.layout.page.PageCallback;
import app.pdf.layout.page.PageHandle;
import app.pdf.layout.page.PageTileCache;
import app.pdf.layout.page.Range;
import app.document.view.spread.FlowPageView;
import app.document.view.spread.SelectionRange;
import app.reader.core.document.layout.Annotation;
import app.core.ui.scroll.GestureListener;
import app.reader.core.ui.reading.Page;
import app.reader.core.ui.reading.PdfPageView;

/** Touches on the reader's pages: margin taps, links, two-finger swipes and long-press drags. */
@RunWith(RobolectricTestRunner.class)
public class PageTouchTest {
    /**
     * Shared log written by the test listeners and by the proxy, and compared in order by the
     * assertions.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Maps a proxy method name to its return value. The map is read on each call, so entries added
     * after setUp, as openBookPage does, take effect immediately.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private View view;
    private PdfPageView reader;
    /**
     * Set only by openBookPage; otherwise it stays null and tearDown skips closing it.
     */
    private PageDrawableBase document;
    /** The comic frames of the book's first chapter (the stand-in engine's books have none). */
    private final List<Annotation> frames = new ArrayList<>();

    @Before
    public void setUp() {
        // A set-up activity supplies the context the test view needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new View(activity);
        // A 1000 by 1600 layout gives the view the size the test coordinates are chosen against.
        view.layout(0, 0, 1000, 1600);
        // The padding is 50 on the left and right and 80 on the top and bottom, so content spans x
        // 50 to 950 and y 80 to 1520.
        answers.put("getContentPadding", new Rect(50, 80, 50, 80));
        // The page bounds object reports itself enabled, and its other methods return null.
        answers.put("getPageBounds", Proxy.newProxyInstance(Page.class.getClassLoader(), new Class<?>[] { Page.class },
                (proxy, method, args) -> method.getName().equals("isEnabled") ? true : null));
        // the reading view as the handlers see it: only the members they ask answer
        reader = (PdfPageView) Proxy.newProxyInstance(PdfPageView.class.getClassLoader(), new Class<?>[] { PdfPageView.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("selectAnnotation")) {
                        heard.add("select " + args[0]);
                    }
                    // A mapped answer wins over the type defaults below.
                    if (answers.containsKey(method.getName())) {
                        return answers.get(method.getName());
                    }
                    Class<?> type = method.getReturnType();
                    // A null returned for a primitive boolean would fail on unboxing, so boolean
                    // methods get false.
                    if (type == boolean.class) {
                        return false;
                    }
                    // int methods answer 0, and any other type not handled above gets null.
                    return type == int.class ? (Object) 0 : null;
                });
    }

    @After
    public void tearDown() {
        // Only tests that opened a book have a document to close.
        if (document != null) {
            document.close();
        }
    }

    private static MotionEvent event(int action, float x, float y, long downTime) {
        // Pointer 0 at the given point, with the gesture's down time and the current time as event
        // time.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    private static MotionEvent twoFingers(int action, float x, float y, long downTime) {
        // Two pointers with ids 0 and 1 at the same x, the second 100 px lower, so a move shifts
        // both fingers together.
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = x;
        coords[0].y = y;
        coords[1].x = x;
        coords[1].y = y + 100;
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Feeds a gesture as the reading view does: a restart on the down, then each event with its listener. */
    private void feed(GestureHandler handler, GestureListener listener, MotionEvent... events) {
        for (MotionEvent e : events) {
            // Resetting on each down starts every gesture fresh. A feed call without a down
            // continues the handler's current gesture.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                handler.reset(view, true);
            }
            // Every event reaches detect, including the down that was just used to reset.
            handler.detect(view, e, false, listener);
        }
    }

    /**
     * Gives the test listeners empty touch callbacks, so each subclass supplies only what a test
     * records.
     */
    private abstract static class Listener implements GestureListener {
        public void onTouchDown(View v, PointF p) { }
        public void onTouchUp(View v, PointF p) { }
        public void onTouchCancel(View v, PointF p) { }
    }

    private class Margins extends Listener implements MarginTapListener {
        public void onMarginTap() { heard.add("margin tap"); }
    }

    @Test
    public void aTapInsideTheContentBoundsReachesTheMarginListener() {
        long down = SystemClock.uptimeMillis();
        // Point (500, 800) lies inside the content bounds, so the tap is heard once.
        feed(new MarginTapHandler(reader), new Margins(), event(MotionEvent.ACTION_DOWN, 500, 800, down), event(MotionEvent.ACTION_UP, 500, 800, down));
        assertEquals(List.of("margin tap"), heard);
        // the padding is no content: a tap there is not heard
        heard.clear();
        // x = 20 lies in the 50 px left padding.
        feed(new MarginTapHandler(reader), new Margins(), event(MotionEvent.ACTION_DOWN, 20, 800, down), event(MotionEvent.ACTION_UP, 20, 800, down));
        assertEquals(List.of(), heard);
    }

    @Test
    public void tapHandlerWithoutALinkListenerDisablesItself() {
        TapHandler handler = new TapHandler(reader);
        long down = SystemClock.uptimeMillis();
        // Margins is no link listener, so after the down the tap handler stops detecting.
        feed(handler, new Margins(), event(MotionEvent.ACTION_DOWN, 500, 800, down));
        assertFalse(handler.isDetecting());
    }

    private PageSwipeListener swipes(final boolean flipped) {
        // isFlipped returns the fixed value chosen by the test, and each callback is logged in
        // heard.
        return new PageSwipeListener() {
            public void setFlipped(boolean f) { heard.add("flipped " + f); }
            public boolean isFlipped() { return flipped; }
            public void onSwipeStart() { heard.add("swipe start"); }
            public void onSwipeMove(float x, float y) { heard.add("swipe move"); }
            public void onTap(GestureHandler handle, View v, PointF p) { heard.add("tap"); }
        };
    }

    private void swipe(boolean flipped, float toX) {
        // A new handler for each swipe: two fingers go down at x = 500 and move to toX with no up
        // event.
        PageSwipeHandler handler = new PageSwipeHandler(swipes(flipped));
        long down = SystemClock.uptimeMillis();
        feed(handler, new Listener() { }, twoFingers(MotionEvent.ACTION_DOWN, 500, 800, down),
                twoFingers(MotionEvent.ACTION_MOVE, toX, 800, down));
    }

    @Test
    public void aSwipeStartsOnlyTowardTheUnflippedSide() {
        // Unflipped, a move left to 300 starts nothing, while a move right to 700 starts a swipe.
        // heard is empty after the first call, so both checks share one log.
        swipe(false, 300);
        assertEquals(List.of(), heard);
        swipe(false, 700);
        assertEquals(List.of("swipe start"), heard);
        heard.clear();
        // Flipped reverses the sides: 700 starts nothing and 300 starts the swipe.
        swipe(true, 700);
        assertEquals(List.of(), heard);
        swipe(true, 300);
        assertEquals(List.of("swipe start"), heard);
    }

    /** The current page of an EPUB book on the stand-in engine: laid out, not drawn yet. */
    private void openBookPage() throws Exception {
        // An empty temporary file with an .epub suffix serves as the book's location and is
        // deleted when the JVM exits.
        File file = File.createTempFile("book", ".epub");
        file.deleteOnExit();
        // Chapter 0 returns the test's frames list, which tests fill after opening, and every
        // other chapter has no frames.
        document = new PageDrawableBase(null) {
            @Override
            public List<Annotation> getComicsFrames(long chapterIndex) {
                return chapterIndex == 0 ? frames : List.of();
            }
        };
        document.open(file.toURI().toString(), new DefaultPageFlow(), new PositionIndexMap());
        // The location at position (0, 0, 0) is the page that is laid out and then reported as
        // current.
        AnchorRange span = (AnchorRange) document.createLocation(EpubDocument.createPosition(0, 0, 0));
        // Waits up to 2000 ms for layout; the test fails if the page is not laid out in time.
        assertTrue(document.awaitLayout(span, 2000));
        answers.put("getCurrentPage", span);
        // The current tile is a page drawable for the current span, with a page callback that does
        // nothing.
        answers.put("getCurrentTile", document.createPage(span, new FileEntry(), new PageTileCache(), new PageCallback() {
            public void onOpen(DocumentModel doc, PageHandle page) { }
            public void onClose(DocumentModel doc, PageHandle page) { }
        }));
    }

    private LongPressDragHandler dragHandler() {
        // Each drag callback is logged in heard.
        return new LongPressDragHandler(reader, new DragListener() {
            public void onDragStart(MotionEvent start, MotionEvent e) { heard.add("drag start"); }
            public void onDragMove(MotionEvent start, MotionEvent e, float dx, float dy) { heard.add("drag move"); }
            public void onDragEnd() { heard.add("drag end"); }
        });
    }

    @Test
    public void aLongPressDragNeedsAMostlyDownwardMoveBeforeTheTimeout() throws Exception {
        openBookPage();
        long down = SystemClock.uptimeMillis();
        // sideways: no drag
        LongPressDragHandler handler = dragHandler();
        // Each move goes 100 px sideways and only 10 px down, so no drag starts.
        feed(handler, new Listener() { }, event(MotionEvent.ACTION_DOWN, 500, 500, down),
                event(MotionEvent.ACTION_MOVE, 600, 510, down), event(MotionEvent.ACTION_MOVE, 700, 520, down),
                event(MotionEvent.ACTION_MOVE, 800, 530, down));
        assertEquals(List.of(), heard);
        // downward: the third move starts the drag, which takes the gesture
        handler = dragHandler();
        // Each move goes about 100 px down and 1 or 2 px sideways. The drag starts on a move and
        // ends on the up, and no drag move is logged.
        feed(handler, new Listener() { }, event(MotionEvent.ACTION_DOWN, 500, 500, down),
                event(MotionEvent.ACTION_MOVE, 502, 600, down), event(MotionEvent.ACTION_MOVE, 503, 700, down),
                event(MotionEvent.ACTION_MOVE, 504, 800, down), event(MotionEvent.ACTION_UP, 504, 800, down));
        assertEquals(List.of("drag start", "drag end"), heard);
        assertTrue(handler.isIntercepting());
        // a first move after the long-press time ends the handler
        heard.clear();
        handler = dragHandler();
        // The down is fed alone. The wait runs on the real thread for longer than the long-press
        // timeout before the first move arrives without a reset.
        feed(handler, new Listener() { }, event(MotionEvent.ACTION_DOWN, 500, 500, down));
        Thread.sleep(ViewConfiguration.getLongPressTimeout() + 50);
        feed(handler, new Listener() { }, event(MotionEvent.ACTION_MOVE, 502, 600, down));
        // A move that arrives too late stops detection without any drag callback.
        assertFalse(handler.isDetecting());
        assertEquals(List.of(), heard);
    }

    @Test
    public void aSidewaysMoveEndsTheLongPressDragThoughTheFingerThenGoesDown() throws Exception {
        openBookPage();
        long down = SystemClock.uptimeMillis();
        // The first move goes 100 px sideways with no vertical change, and the later downward
        // moves do not bring the drag back.
        feed(dragHandler(), new Listener() { }, event(MotionEvent.ACTION_DOWN, 500, 500, down),
                event(MotionEvent.ACTION_MOVE, 600, 500, down), event(MotionEvent.ACTION_MOVE, 505, 600, down),
                event(MotionEvent.ACTION_MOVE, 505, 700, down), event(MotionEvent.ACTION_MOVE, 505, 800, down),
                event(MotionEvent.ACTION_UP, 505, 800, down));
        assertEquals(List.of(), heard);
    }

    private static Range range(long fromAtom, long toAtom) {
        // The empty body makes an anonymous subclass of SelectionRange between the positions (0,
        // 0, fromAtom) and (0, 0, toAtom).
        return new SelectionRange(EpubDocument.createPosition(0, 0, fromAtom), EpubDocument.createPosition(0, 0, toAtom)) { };
    }

    @Test
    public void aTapInAComicFrameOfThePageSelectsIt() throws Exception {
        openBookPage();
        // The span that openBookPage stored as the current page.
        AnchorRange span = (AnchorRange) answers.get("getCurrentPage");
        Range pageRange = range(0, 10);
        // the page shown holds the first ten atoms of the chapter
        FlowPageView page = new FlowPageView(span.getOwner(), span, new FileEntry(), new PageTileCache(), new PageCallback() {
            public void onOpen(DocumentModel doc, PageHandle p) { }
            public void onClose(DocumentModel doc, PageHandle p) { }
        }) {
            @Override
            public Range getRange() { return pageRange; }
        };
        // The proxy answers getDocument with the opened document and getPointInPage with a page
        // view that is ready and holds this page, with no annotations or ranges.
        answers.put("getDocument", document);
        answers.put("getPointInPage", new app.reader.core.ui.reading.PageView(view.getContext()) {
            public PageHandle getPageDrawable() { return page; }
            public boolean isReady() { return true; }
            public List<app.book.model.CommentNote> getAnnotations() { return List.of(); }
            public List<Range> getRanges() { return List.of(); }
        });
        // A single frame rectangle from (100, 100) to (300, 300): the point (200, 200) falls
        // inside it and (500, 800) falls outside.
        answers.put("getAnnotationRects", new Rect[] { new Rect(100, 100, 300, 300) });
        Range offPage = range(20, 30);
        Range onPage = range(2, 4);
        // Atoms 20 to 30 lie outside the page's 0 to 10, and atoms 2 to 4 lie inside. The list is
        // read through getComicsFrames when the handler asks for it.
        frames.add(new Annotation(offPage));
        frames.add(new Annotation(onPage));
        AnnotationTapHandler handler = new AnnotationTapHandler(reader);
        long down = SystemClock.uptimeMillis();
        // outside the frame's rect: nothing is selected, the tap goes on
        feed(handler, new Listener() { }, event(MotionEvent.ACTION_DOWN, 500, 800, down), event(MotionEvent.ACTION_UP, 500, 800, down));
        assertEquals(List.of(), heard);
        // A tap outside every rectangle leaves the handler unconsumed, so the gesture can go on to
        // other handlers.
        assertFalse(handler.isConsumed());
        // inside it: the frame on the page is selected (the one off the page is not looked at)
        feed(handler, new Listener() { }, event(MotionEvent.ACTION_DOWN, 200, 200, down), event(MotionEvent.ACTION_UP, 200, 200, down));
        // The logged entry uses the range's toString, so only the on-page frame's selection
        // matches.
        assertEquals(List.of("select " + onPage), heard);
        assertTrue(handler.isConsumed());
    }
}
