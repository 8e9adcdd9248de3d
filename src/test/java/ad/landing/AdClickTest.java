/*
 * Robolectric tests of a web-page ad card's click. Each test builds an ItemInfo whose imageUrl
 * holds the page, and may register a fake app with the package manager so that an intent resolves.
 * It then clicks through an AdClickListener or launches through PageAnnotation, and checks which
 * intent was started and how many skips AdCounters took.
 */
package ad.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.launch.ActivityLauncher;
import app.reader.core.util.Strings;

/** A click on a web-page ad card: the page opens in an app that shows it, or nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest {
    /**
     * A loopback URL; the tests only compare it with the started intent's data and never fetch it.
     */
    private static final String PAGE = "http://127.0.0.1/item/1";

    private Activity activity;
    private FrameLayout card;
    private AdCounters counters;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        card = new FrameLayout(activity);
        counters = new AdCounters();
    }

    /**
     * An item parsed from an empty JSON object, then filled by hand: imageUrl carries the page,
     * and color carries an intent URI in the test that needs one.
     */
    private static ItemInfo webItem(String url) {
        ItemInfo item = ItemInfo.parse("{}");
        item.itemId = "1";
        item.level = ItemInfo.TYPE_ONE;
        item.imageUrl = url;
        item.color = "";
        return item;
    }

    /** Makes a browser known for the page: the intent that the launcher builds for it resolves. */
    private void installBrowserFor(String url) {
        Intent view = new Intent();
        view.setAction(Strings.decode(""));
        view.setData(Uri.parse(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // From here on, a query for an intent equal to view resolves to this fake browser.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
    }

    private void click(ItemInfo item) {
        // A new listener and launcher are made for each click, but all of them share the test's
        // counters.
        card.setOnClickListener(new AdClickListener(item, card, counters, new ActivityLauncher(activity, item)));
        card.performClick();
    }

    @Test
    public void clickOpensTheItemsWebPage() {
        installBrowserFor(PAGE);
        click(webItem(PAGE));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(PAGE), started.getData());
        // takeSkips returns the count of skips recorded so far; one click that opens the page
        // counts 1.
        assertEquals(1, counters.takeSkips());
    }

    @Test
    public void clickWithNoAppForThePageOpensNothing() {
        click(webItem(PAGE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A click still counts one skip even when no app can show the page.
        assertEquals(1, counters.takeSkips());
    }

    @Test
    public void clickOnAnItemWithoutAPageIsIgnored() {
        installBrowserFor(PAGE);
        click(webItem(""));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An item without a page counts no skip at all, so the click is dropped before it is
        // counted.
        assertEquals(0, counters.takeSkips());
    }

    @Test
    public void anIntentUriThatTargetsThisAppLosesItsComponent() throws Exception {
        ItemInfo item = webItem("");
        item.imageUrl = PAGE;
        // color holds an intent URI in URI_INTENT_SCHEME form that names this app's ReaderActivity
        // and the page.
        item.color = new Intent().setClassName(activity.getPackageName(), "app.privacy.ReaderActivity")
                .setData(Uri.parse(PAGE)).toUri(Intent.URI_INTENT_SCHEME);
        // another app takes the link once it no longer names this app's activity
        Intent external = Intent.parseUri(item.color, 0).setComponent(null);
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.example.shop";
        other.activityInfo.name = "org.example.shop.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(external, other);

        click(item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent has lost its component but keeps the page as its data.
        assertNull(started.getComponent());
        assertEquals(Uri.parse(PAGE), started.getData());
    }

    @Test
    public void aDownloadAdTappedBeforeTheAdServiceConnectsOpensItsPage() {
        // The property is set only for this test and cleared in finally, so later tests do not see
        // it.
        System.setProperty("ro.miui.ui.version.name", "V14");
        try {
            PackageInfo adService = new PackageInfo();
            adService.packageName = Strings.decode("");
            adService.versionCode = 1;
            // Installs a package with version code 1 under the name that Strings.decode returns.
            shadowOf(activity.getPackageManager()).installPackage(adService);
            installBrowserFor(PAGE);
            ItemInfo item = webItem(PAGE);
            item.origin = "org.example.game";
            item.color = PAGE;
            // the service's connection comes later, on the main thread
            new PageAnnotation(new AdSizeProvider()).launch(item);
            // The page opens at once, without waiting for the service's connection.
            assertEquals(Uri.parse(PAGE), shadowOf(activity).getNextStartedActivity().getData());
        } finally {
            System.clearProperty("ro.miui.ui.version.name");
        }
    }
}
