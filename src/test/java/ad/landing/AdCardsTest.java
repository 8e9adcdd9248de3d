/*
 * Tests the reading view's ad cards. TWO_ADS is parsed into AdItemList objects, and each list is
 * bound to an inflated card by the AdRenderer that AdViewFactory picks for a style number. Prices
 * are found by walking the card's views for the price id. A listener records item clicks and
 * closes, so a tap can be traced back to the exact item object. The last test starts a local HTTP
 * server that answers with status 500 and checks that RemoteFetcher reports failure and not load;
 * tearDown stops that server.
 */
package ad.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.http.RequestBuilder;
import app.reader.res.AppResources;
import server.SimpleHttpServer;

/** The ad cards of the reading view: lists of shop items parsed and bound to their card views. */
@RunWith(RobolectricTestRunner.class)
public class AdCardsTest {
    /**
     * Two ads as the ad server sends them: one single item, then a row of three. The item fields
     * under hidden names all read the "" key, so it carries each item's title.
     */
    private static final String TWO_ADS = "["
            + "[{\"\":\"Tea set\",\"image_url\":\"http://127.0.0.1/a.png\",\"price\":\"9.90\","
            + "\"original_price\":\"19.90\"}],"
            + "[{\"\":\"Notebook\",\"price\":\"1\"},{\"\":\"Pen case\",\"price\":\"2\",\"tmall\":true},"
            + "{\"\":\"Bookmark\",\"price\":\"3\",\"free_shipping\":true}]"
            + "]";

    private SimpleHttpServer server;

    /**
     * Only the fetch test sets server, so for the other tests it is null and the check skips stop.
     */
    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Each element of the outer array must itself be an array, or getJSONArray throws
     * JSONException. Each inner array becomes one AdItemList, in order.
     */
    private static List<AdItemList> parse(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<AdItemList> ads = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ads.add(AdItemList.parseList(array.getJSONArray(i)));
        }
        return ads;
    }

    /** Binds one ad to a fresh card as the reading view does; null when no renderer takes it. */
    private static ViewGroup bindCard(Activity activity, AdItemList ad, int style, AdActionListener listener) {
        // Inflated with no parent and not attached, as a fresh card each call.
        ViewGroup card = (ViewGroup) LayoutInflater.from(activity)
                .inflate(AppResources.LayoutIds.reading__taobao_item_ad_view, null, false);
        // The renderer is chosen by style alone. canRender decides whether it accepts this list,
        // and only then is it given the content layout to fill.
        AdRenderer renderer = AdViewFactory.create(style);
        if (!renderer.canRender(ad)) {
            return null;
        }
        LinearLayout content = card.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__content);
        renderer.render(activity, ad, card, content, listener);
        return card;
    }

    private static List<TextView> prices(View card) {
        List<TextView> found = new ArrayList<>();
        collect(card, found);
        return found;
    }

    /**
     * Visits a view before its children and children in index order. The price list therefore
     * follows layout order, which the index 1 checks rely on.
     */
    private static void collect(View view, List<TextView> found) {
        if (view.getId() == AppResources.IdRes.reading__taobao_item_ad_view__price) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), found);
            }
        }
    }

    @Test
    public void twoAdsBindToCardsAndReportClicks() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdItemList> ads = parse(TWO_ADS);
        // The outer array holds two inner arrays, so two lists.
        assertEquals(2, ads.size());

        final List<LandingPageInfo> clicked = new ArrayList<>();
        final AtomicInteger closed = new AtomicInteger();
        AdActionListener listener = new AdActionListener() {
            @Override
            public void onItemClick(View view, LandingPageInfo itemData) {
                clicked.add(itemData);
            }

            @Override
            public void onClose(View view) {
                closed.incrementAndGet();
            }
        };

        ViewGroup single = bindCard(activity, ads.get(0), 0, listener);
        assertNotNull(single);
        List<TextView> singlePrices = prices(single);
        assertEquals(1, singlePrices.size());
        // The single card has one price view showing 9.90, and the old price is shown prefixed
        // with the yuan string.
        assertEquals("9.90", singlePrices.get(0).getText().toString());
        TextView oldPrice = single.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__old_price);
        assertEquals(activity.getString(AppResources.StringRes.store__shared__yuan) + "19.90",
                oldPrice.getText().toString());
        assertNotNull(single.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__close));

        // Style 1 lays out the three-item list as a row; its second price view reads "2".
        ViewGroup row = bindCard(activity, ads.get(1), 1, listener);
        assertNotNull(row);
        List<TextView> rowPrices = prices(row);
        assertEquals(3, rowPrices.size());
        assertEquals("2", rowPrices.get(1).getText().toString());

        // a tap on the second item of the row reports that item
        ((View) rowPrices.get(1).getParent().getParent()).performClick();
        // Clicking the price view's grandparent reports the second item of the second list.
        // assertSame requires the very object held by the parsed list.
        assertEquals(1, clicked.size());
        assertSame(ads.get(1).getItem(1), clicked.get(0));
    }

    @Test
    public void eachStyleTakesOnlyTheItemCountItLaysOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AdItemList> ads = parse(TWO_ADS);
        // the single card takes one item, the row and the column take three
        assertEquals(null, bindCard(activity, ads.get(1), 0, null));
        assertEquals(null, bindCard(activity, ads.get(0), 1, null));
        assertEquals(null, bindCard(activity, ads.get(0), 2, null));
        assertNotNull(bindCard(activity, ads.get(1), 2, null));
        // an unknown style falls back to the single card
        assertNotNull(bindCard(activity, ads.get(0), 7, null));
    }

    @Test
    public void aListThatIsNotAnArrayOfItemsIsDropped() throws Exception {
        // null and an array of numbers both give null, while an empty array gives an empty list
        // rather than null.
        assertEquals(null, AdItemList.parseList(null));
        assertEquals(null, AdItemList.parseList(new JSONArray("[1, 2]")));
        assertTrue(AdItemList.parseList(new JSONArray("[]")).isEmpty());
    }

    @Test
    public void aFetchFromAFailingAdServerReportsFailure() throws Exception {
        int port;
        // Port 0 lets the system pick a free loopback port. The socket is closed at once so the
        // test server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The "*" pattern matches every path; each request gets status 500 with a "{}" body.
        registry.register("*", (request, response, context) -> {
            response.setStatusCode(500);
            response.setEntity(new StringEntity("{}", StandardCharsets.UTF_8));
        });
        server = new SimpleHttpServer(port);
        assertTrue(server.start(Executors.newFixedThreadPool(2), null, null, null, registry, null, null));

        final AtomicBoolean failed = new AtomicBoolean();
        final AtomicBoolean loaded = new AtomicBoolean();
        new RemoteFetcher(new RequestBuilder().setMethod("GET").setUrl("http://127.0.0.1:" + port + "/ads").build(),
                new AdListener() {
                    @Override
                    public void onLoaded(String result) {
                        loaded.set(true);
                    }

                    @Override
                    public void onFailed() {
                        failed.set(true);
                    }
                }).fetch();
        // Polls for up to 15 seconds, idling the main looper every 10 ms so callbacks posted there
        // can run.
        long deadline = System.currentTimeMillis() + 15000;
        while (!failed.get() && !loaded.get() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(failed.get());
        assertFalse(loaded.get());
    }
}
