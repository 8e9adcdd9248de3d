/*
 * Shows a small hanging ad image over the reading page, fetches and caches the ad list in the
 * background, and opens a web page when the ad is tapped or pulled. The static prefetchAds
 * downloads the ad list and missing images, then stores the best candidate in the shared cachedAd
 * through pickAd. On each page event, onPageEvent checks that candidate, loads it into the ad view
 * with displayAd, and shows or hides it as AdFeature decides. The id of a dismissed ad is saved to
 * preferences, so pickAd and hasCachedAd skip it from then on. A one-time help overlay appears
 * over the ad after its first show animation.
 */
package app.reader.core.ui.reading;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import framework.page.BasePage;
import framework.page.PageHost;
import app.privacy.storage.io.FileUtils;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;
import app.api.book.AppConfig;
import app.privacy.PrivacyManager2;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.login.core.AppHolder;
import app.document.view.spread.PageSource;
import app.api.book.BaseApi;
import app.reader.core.ad.api.ServerConfig;
import app.analytics.event.EventTracker;
import app.reader.ui.widget.AdScrollView;
import app.reader.ui.widget.FlipListener;
import app.store.search.WebPage;
import app.main.reader.util.ConfigHolder;
import app.reader.core.util.JsonHelper;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.reader.res.AppResources;

public class HangAdController extends BasePage {
    /**
     * Shared by every instance: prefetchAds writes it when a fetch ends, hasCachedAd clears it
     * once it is out of its time window or already shown, and onPageEvent hands it to displayAd.
     */
    private static AdItem cachedAd = null;

    private final AdScrollView adView;
    private final FrameLayout helpBackground;
    private final FrameLayout helpView;

    /**
     * Ad whose image is loaded in adView, or null when none is loaded; every handler below returns
     * early on null.
     */
    AdItem currentAd = null;
    /**
     * Wall-clock milliseconds of the last show; it starts at 0, so the first showAd call always
     * passes the five-minute throttle.
     */
    private long lastShownTime = 0;

    /**
     * Non-null while a web page opened by showUrl is attached; showUrl refuses to open a second
     * one, and onRequestDetach clears it.
     */
    private WebPage webController = null;

    /**
     * Static guard so only one fetch runs at a time; both outcome callbacks reset it so a later
     * prefetchAds can start again.
     */
    private static SessionTask sessionTask = null;

    private final AdFeature adFeature = getContext().queryFeature(AdFeature.class);

    public HangAdController(PageHost context) {
        super(context);
        setContentView(AppResources.LayoutIds.reading__hang_ad_view);

        adView = (AdScrollView) findViewById(AppResources.IdRes.reading__hang_ad_view__ad);
        adView.setTagChainDrawable(getContext().getResources().getDrawable(AppResources.DrawableIds.reading__shared__hang_ad_chain));
        adView.setOnScrollListener(new ListView2.ScrollListener() {
            @Override
            public void onScrollStateChanged(ListView2 listView, ListView2.ScrollState oldState, ListView2.ScrollState newState) {
                if (currentAd == null) {
                    return;
                }
                // A fling that starts while the viewport is pushed down past the top throws the ad
                // away: the dismissal is saved and recorded.
                if (newState == ListView2.ScrollState.FLING) {
                    if (listView.getViewportBounds().top > 0) {
                        dismissAd();
                        EventTracker.getInstance().recordText(Strings.decode("") + currentAd.adId + Strings.decode(""));
                    }
                }
            }

            @Override
            public void onScrollSettled(ListView2 listView, boolean x) {
                if (currentAd == null) {
                    return;
                }
                if (listView.getScrollState() == ListView2.ScrollState.DRAG) {
                    // Pulling the ad down past 90% of the maximum overscroll while still dragging
                    // opens its page; for example, with a 200 px maximum the viewport top must go
                    // below -180.
                    if (listView.getViewportBounds().top < -listView.getMaxOverScrollHeight() * 0.9f) {
                        showUrl(currentAd.imageUri.toString());
                    }
                }
            }
        });
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentAd == null) {
                    return;
                }
                showUrl(currentAd.imageUri.toString());
            }
        });

        helpBackground = (FrameLayout) findViewById(AppResources.IdRes.reading__hang_ad_view__help_bg);
        helpView = (FrameLayout) findViewById(AppResources.IdRes.reading__hang_ad_view__help);
        // Draws the help hint relative to adView's current bounds, so it follows the ad wherever
        // the layout puts it; alpha and color filter are ignored.
        helpView.setBackgroundDrawable(new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Paint paint = DisplayUtils.paintPool.obtain();
                Rect r1 = DisplayUtils.rectPool.obtain();
                Rect r2 = DisplayUtils.rectPool.obtain();

                // r1 is adView's box without its side padding; the finger icon is drawn into a
                // copy raised by 10 dp, and the text into a copy widened by 30 dp on each side.
                r1.set(adView.getLeft() + adView.getPaddingLeft(),
                        adView.getTop(),
                        adView.getRight() - adView.getPaddingRight(),
                        adView.getBottom());
                r2.set(r1);
                r2.offset(0, -DisplayUtils.dpToPx(getContext(), 10));
                DisplayUtils.drawDrawable(canvas, getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_01), r2, Gravity.RIGHT | Gravity.BOTTOM);

                r2.set(r1);
                r2.inset(-DisplayUtils.dpToPx(getContext(), 30), 0);
                paint.setColor(0xffffffff);
                paint.setSubpixelText(true);
                paint.setTextSize(getResources().getDimensionPixelSize(AppResources.DimenIds.general_font__shared__d));
                DisplayUtils.drawText(canvas, getString(AppResources.StringRes.reading__hang_ad_view__help), r2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, paint);

                // Pooled objects go back in reverse order of taking, and every one obtained at the
                // start is returned.
                DisplayUtils.rectPool.recycle(r2);
                DisplayUtils.rectPool.recycle(r1);
                DisplayUtils.paintPool.recycle(paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.UNKNOWN;
            }
        });
    }

    /**
     * Does nothing when remote config is off or a fetch is already running; otherwise starts a
     * SessionTask that does the network work in onSessionTry.
     */
    public static void prefetchAds() {
        if (!ConfigHolder.RemoteConfig.getInstance().isEnabled()) {
            return;
        }
        if (sessionTask != null) {
            return;
        }

        // Taken once here so the request runs with the account state current when the fetch was
        // started.
        final AccountSnapshot snapshot = AccountManager.getInstance().getStore();
        sessionTask = new SessionTask() {
            @Override
            protected void onSessionFailed() {
                sessionTask = null;
            }

            @Override
            protected void onSessionSucceeded() {
                sessionTask = null;
            }

            @Override
            protected void onSessionTry() throws Exception {
                try {
                    File cacheDir = DkApp.get().getCacheDir();
                    // The list is downloaded to a second file and renamed over the cached one only
                    // when the download succeeds, so a failed download leaves the previous list in
                    // place.
                    File ads = new File(cacheDir, Strings.decode(""));
                    File adsNew = new File(cacheDir, Strings.decode(""));

                    String url = String.format(
                            Locale.US,
                            ServerConfig.getInstance().getBaseUrl() + Strings.decode("") + PrivacyManager2.getInstance().getDeviceIdParamName() + Strings.decode(""),
                            ReaderEnv.get().getDeviceId(),
                            ReaderEnv.get().getAppIdforStore(),
                            ReaderEnv.get().getVersionCode(),
                            ReaderEnv.get().getDistChannel());
                    if (!PrivacyManager2.getInstance().isPrivacyAgreed()) {
                        url += Strings.decode("");
                    }
                    // The last ad id is added to the query only when it is zero or more.
                    if (AppHolder.Settings.get().getLastAdId() >= 0) {
                        url += String.format(Locale.US, Strings.decode(""), AppHolder.Settings.get().getLastAdId());
                    }

                    BaseApi api = new BaseApi(this, snapshot) { };
                    FileUtils.deleteSafely(adsNew);
                    if (api.download(url, adsNew, true)) {
                        adsNew.renameTo(ads);
                    }

                    // Parses whichever list is now cached, new or old, and fetches the image of
                    // any listed ad whose image file is not on disk yet, using the item's
                    // targetUrl.
                    List<AdItem> adItems = parseAds(ads);
                    for (AdItem adItem : adItems) {
                        if (!adItem.imageFile.exists()) {
                            api.download(adItem.targetUrl, adItem.imageFile, true);
                        }
                    }
                } finally {
                    // Runs even when a download throws, so cachedAd is recomputed from what is on
                    // disk after every attempt.
                    cachedAd = pickAd();
                }
            }
        };
        sessionTask.open();
    }

    private static void saveShownAdId(int adId) {
        // Committed at once so the shown id survives a restart and pickAd skips it on the next
        // fetch.
        ReaderEnv.get().setPrefInt(ReaderEnv.PrivatePref.READING, Strings.decode(""), adId);
        ReaderEnv.get().commitPrefs();
    }

    /**
     * Attaches a full-size WebPage over this page, activates it only once its view has been laid
     * out, and then dismisses the ad, which also saves it as shown.
     */
    private void showUrl(final String url) {
        if (webController != null) {
            return;
        }
        webController = new WebPage(getContext());
        webController.loadUrl(url);
        ((ViewGroup) getContentView()).addView(webController.getContentView(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addSubController(webController);
        final BasePage page = webController;
        DisplayUtils.postWhenLaidOut(webController.getContentView(), new Runnable() {
            @Override
            public void run() {
                activate(page);
            }
        });
        dismissAd();
    }

    /**
     * Besides answering, clears cachedAd when it is stale; times are in seconds and the window is
     * start-inclusive, end-exclusive, so with start 100 and end 200 a check at now 200 drops it.
     */
    public static boolean hasCachedAd() {
        if (cachedAd == null) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        if (now < cachedAd.startTime || now >= cachedAd.endTime) {
            cachedAd = null;
            return false;
        }
        if (cachedAd.adId == getShownAdId()) {
            cachedAd = null;
            return false;
        }
        return true;
    }

    final void dismissAd() {
        if (currentAd == null) {
            return;
        }
        // Saved before the visibility check, so an ad counts as shown even if it was not on
        // screen.
        saveShownAdId(currentAd.adId);
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
            // The view is cleared through displayAd(null) only after the hide animation ends, so
            // the image stays visible while it animates out.
            DisplayUtils.animateHide(adView, new Runnable() {
                @Override
                public void run() {
                    displayAd(null);
                }
            });
        }
    }

    /**
     * Shows at most once every five minutes per instance; for example, after a show at minute 0 a
     * call at minute 4 does nothing and one at minute 5 shows again.
     */
    private void showAd() {
        if (currentAd == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastShownTime < TimeUnit.MINUTES.toMillis(5)) {
            return;
        }
        lastShownTime = now;
        if (adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
            DisplayUtils.animateShow(adView, new Runnable() {
                @Override
                public void run() {
                    // The help overlay comes up only if nothing hid the ad during the show
                    // animation.
                    if (adView.getVisibility() == View.VISIBLE) {
                        showHelp();
                    }
                }
            });
            EventTracker.getInstance().recordText(Strings.decode("") + currentAd.adId + Strings.decode(""));
        }
    }

    private void hideAd() {
        if (currentAd == null) {
            return;
        }
        if (adView.getVisibility() == View.VISIBLE) {
            adView.setVisibility(View.INVISIBLE);
            // Unlike dismissAd, this keeps currentAd and saves nothing, so the same ad can be
            // shown again on a later page.
            DisplayUtils.animateRemove(adView, null);
            hideHelp();
        }
    }

    private void showHelp() {
        // The preference defaults to true and hideHelp sets it to false, so the help appears at
        // most until it has been hidden once.
        if (!ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.READING, Strings.decode(""), true)) {
            return;
        }
        if (currentAd == null) {
            return;
        }
        if (helpView.getVisibility() == View.VISIBLE) {
            return;
        }
        helpView.setVisibility(View.VISIBLE);
        helpBackground.setVisibility(View.VISIBLE);
        // Consumes every touch on the overlay so taps do not reach the page beneath; lifting the
        // finger hides it.
        helpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        hideHelp();
                        break;
                }
                return true;
            }
        });
        DisplayUtils.fadeIn(helpBackground, null);
        DisplayUtils.fadeIn(helpView, null);
    }

    private void hideHelp() {
        // Written before the guards, so any call, even with no ad or no visible help, turns the
        // help off for good.
        ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.READING, Strings.decode(""), false);
        if (currentAd == null) {
            return;
        }
        if (helpView.getVisibility() != View.VISIBLE) {
            return;
        }
        helpView.setVisibility(View.INVISIBLE);
        helpBackground.setVisibility(View.INVISIBLE);
        DisplayUtils.animateHide(helpView, null);
        DisplayUtils.animateHide(helpBackground, null);
    }

    private static int getShownAdId() {
        return ReaderEnv.get().getPrefInt(ReaderEnv.PrivatePref.READING, Strings.decode(""), -1);
    }

    /**
     * Returns an empty list when the file cannot be read as JSON; a malformed entry ends parsing,
     * keeping the ads added before it.
     */
    private static List<AdItem> parseAds(File source) {
        LinkedList<AdItem> adItems = new LinkedList<>();
        File cacheDir = AppConfig.getInstance().getCacheDir();
        JSONObject root = JsonHelper.readJsonFile(source, null);
        if (root == null) {
            return adItems;
        }
        try {
            JSONArray data = root.getJSONArray(Strings.decode(""));
            long now = System.currentTimeMillis() / 1000;
            for (int i = 0; i < data.length(); i++) {
                JSONObject adItem = data.getJSONObject(i);
                int adId = adItem.getInt(Strings.decode(""));
                int sortOrder = adItem.getInt(Strings.decode(""));
                long startTime = adItem.getLong(Strings.decode(""));
                long endTime = adItem.getLong(Strings.decode(""));
                // Image URL and weight are optional and fall back to an empty string and 0; every
                // other field is required.
                String imageUrl = adItem.optString(Strings.decode(""), "");
                int weight = adItem.optInt(Strings.decode(""));
                String targetUrl = adItem.getString(Strings.decode(""));

                File imageFile = new File(cacheDir, String.format("", adId));
                // Only ads already over are dropped here; ads not yet started are kept, and pickAd
                // filters them by start time.
                if (now >= endTime) {
                    continue;
                }
                AdItem ad = new AdItem();
                ad.adId = adId;
                ad.sortOrder = sortOrder;
                ad.startTime = startTime;
                ad.endTime = endTime;
                ad.weight = weight;
                ad.imageUri = Uri.parse(imageUrl);
                ad.targetUrl = targetUrl;
                ad.imageFile = imageFile;
                if (ad.imageUri == null) {
                    continue;
                }
                adItems.add(ad);
            }
        } catch (Throwable ignored) {
        }
        return adItems;
    }

    /**
     * Switching to an ad with the same id as the current one does nothing, and null counts as id
     * -1; any other switch first clears the current ad.
     */
    private void displayAd(AdItem adItem) {
        int adId1 = adItem != null ? adItem.adId : -1;
        int adId2 = currentAd != null ? currentAd.adId : -1;
        if (adId1 == adId2) {
            return;
        }
        if (currentAd != null) {
            adView.setVisibility(View.INVISIBLE);
            currentAd = null;
        }

        if (adItem == null) {
            return;
        }

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass reads only the image size, with no pixels decoded, to choose a sample
            // size for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(adItem.imageFile.getAbsolutePath(), options);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            int maxSize = DisplayUtils.dpToPx(getContext(), 64);
            // Shrinks by the smaller of the two ratios to a 64 dp box; for a 256x128 image with a
            // 128 px box this gives min(2, 1) = 1, and a ratio below 1 is decoded at full size.
            opts.inSampleSize = Math.min(options.outWidth / maxSize, options.outHeight / maxSize);
            bitmap = BitmapFactory.decodeFile(adItem.imageFile.getAbsolutePath(), opts);
            ImageView image = new ImageView(getContext());
            image.setImageBitmap(bitmap);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The view is left invisible; only showAd makes it appear, with its animation.
            adView.setVisibility(View.INVISIBLE);
            adView.setAdContent(image, new FrameLayout.LayoutParams(maxSize, maxSize));
            // Set last, so if decoding or view setup throws, currentAd stays null and no ad is
            // shown.
            currentAd = adItem;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the cached list and keeps the best ad that has not been shown, is within its window
     * and already has its image on disk; returns null when none qualifies.
     */
    private static AdItem pickAd() {
        File source = new File(DkApp.get().getCacheDir(), Strings.decode(""));
        List<AdItem> adItems = parseAds(source);
        if (adItems.isEmpty()) {
            return null;
        }

        AdItem exposedAd = null;
        long now = System.currentTimeMillis() / 1000;
        int shownAdId = getShownAdId();
        for (AdItem ad : adItems) {
            if (ad.adId == shownAdId) {
                continue;
            }
            if (now < ad.startTime || now >= ad.endTime) {
                continue;
            }
            if (!ad.imageFile.exists()) {
                continue;
            }
            // The highest sort order wins; on a tie the later start time wins.
            if ((exposedAd != null) && (
                    exposedAd.sortOrder > ad.sortOrder ||
                            (exposedAd.sortOrder == ad.sortOrder &&
                                    exposedAd.startTime >= ad.startTime))) {
                continue;
            }
            exposedAd = ad;
        }
        return exposedAd;
    }

    public void onPageEvent(FlipListener.PageEvent event) {
        // Called for its side effect: it drops a stale or already shown cachedAd before it is used
        // below.
        hasCachedAd();
        // A new ad is swapped in only while the current one is off screen, so a visible ad is
        // never replaced mid-show.
        if (adView.getVisibility() != View.VISIBLE) {
            displayAd(cachedAd);
        }

        // Expects a ReadingPageEvent whose source is a PageSource; any other event type throws
        // here.
        PageSource source = (PageSource) ((ReadingPageEvent) event).getSource();
        if (adFeature.shouldShow(source)) {
            showAd();
        } else {
            hideAd();
        }
    }

    /**
     * Back closes the open web page first, then the help overlay, and only then falls through to
     * the default handling.
     */
    @Override
    protected boolean onBack() {
        if (webController != null) {
            webController.requestDetach();
            return true;
        }
        if (helpView.getVisibility() == View.VISIBLE) {
            hideHelp();
            return true;
        }
        return super.onBack();
    }

    @Override
    protected boolean onRequestDetach(final BasePage controller) {
        if (controller == webController) {
            final BasePage c = webController;
            // Cleared before the removal animation so showUrl can open a new page right away; the
            // old page's view is detached only once the animation ends.
            webController = null;
            DisplayUtils.animateRemove(c.getContentView(), new Runnable() {
                @Override
                public void run() {
                    removeSubController(c);
                    ((ViewGroup) getContentView()).removeView(c.getContentView());
                }
            });
            return true;
        }
        return super.onRequestDetach(controller);
    }
}
