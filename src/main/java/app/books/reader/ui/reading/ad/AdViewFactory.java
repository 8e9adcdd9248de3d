/*
 * Builds the ad views that the reading screen places between pages, and tracks ad events for the
 * ViewHandler interface. createView turns each path filter into an AdRequest and tries them in
 * order until one produces a view. Each request tries three sources in turn: the rotating AdCache
 * list (for one specific path), a native ItemInfo from AdManager, and an AdItemList from AdQueue.
 * Each returned view carries its ad object as its tag, which getAdData, attachView, hideAd's
 * callers and createView's wrapping step read later. The shared AdCounters instance is incremented
 * during binding, attach and dialog dismissal, and read back through the int getter overrides.
 */
package app.books.reader.ui.reading.ad;

import static ad.landing.AdViewFactory.create;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.duokan.reader.DkApp;

import java.util.ArrayList;
import java.util.LinkedList;

import app.privacy.ActivityUtils;
import app.books.reader.Navigator;
import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.reader.core.ui.reading.AdDialogStyle;
import app.reader.core.ui.reading.AdLoader;
import app.reader.core.ui.reading.AdRequest;
import app.reader.core.ui.reading.AdViewListener;
import app.reader.core.ui.reading.DialogCloseTracker;
import app.reader.core.ui.reading.PdfPageView;
import app.reader.core.ui.reading.ToolbarLayoutSpec;
import app.reader.core.ui.reading.ad.ViewHandler;
import app.reader.core.ui.reading.VideoTextureView;
import app.book.model.AdCache;
import app.book.model.BookItem;
import app.login.core.AccountManager;
import app.reader.ui.widget.AdInfoDialog;
import app.reader.ui.widget.UrlDrawable;
import app.reader.ui.widget.glide.transform.RoundedCornersTransformation;
import ad.landing.AdActionListener;
import ad.landing.AdClickListener;
import ad.landing.AdData;
import ad.landing.AdImpressionTask;
import ad.landing.AdInfo;
import ad.landing.AdItemList;
import ad.landing.AdListBinder;
import ad.landing.AdManager;
import ad.landing.AdQueue;
import ad.landing.AdSizeProvider;
import ad.landing.ClickBinder;
import ad.landing.AdCounters;
import ad.landing.IntResultListener;
import ad.landing.ItemInfo;
import ad.landing.LandingPageInfo;
import ad.landing.PageAnnotation;
import ad.landing.PackageChecker;
import ad.landing.ReadingTimeUtil;
import ad.landing.ViewIdleChecker;
import app.launch.ActivityLauncher;
import app.launch.ContextLauncher;
import app.books.reader.domain.stats.Tracker;
import app.view.autolog.AutoLogger;
import app.reader.res.AppResources;
import app.core.ui.scroll.AdEventSource;
import app.core.ui.scroll.DisplayUtils;
import framework.page.FeatureHost;

/**
 * ViewHandler implementation whose view-building methods all rely on the tag convention: the root
 * view returned to the caller holds its AdData (ItemInfo, AdInfo or AdItemList) as its tag.
 */
public class AdViewFactory implements ViewHandler {
    /**
     * Set through setCallback and may stay null; hideAd checks it before calling onClosed.
     */
    private AdViewListener listener;
    /**
     * Shared with adSwitch, which is built over this same instance in the constructor, and with
     * each AdImpressionTask.
     */
    private final AdSizeProvider adLogger;
    private final PageAnnotation adSwitch;
    private final AdLoader adLoader;
    private final ToolbarLayoutSpec layoutProvider;
    /**
     * Package-visible counters shared with click listeners and impression tasks; the take/get
     * overrides at the end of the class read them back.
     */
    final AdCounters exposureTracker;
    /**
     * Most-recently-shown native items, oldest at index 0, capped at maxRecentAds entries by
     * inflateNativeAd.
     */
    private ArrayList<ItemInfo> recentAds;
    /**
     * Static and non-final, so a change affects every instance.
     */
    static int maxRecentAds = 10;

    /**
     * Inflates the next ad from the shared AdCache list, or returns null when the cache is null or
     * empty so the caller can fall back to a native ad.
     */
    private View inflateSingleImageAd(Context context, ViewGroup parent) {

        final LinkedList<AdInfo> ads = AdCache.getInstance().getAds();
        if (ads == null || ads.isEmpty()) {
            return null;
        }

        // Rotates the shared queue: the head is taken and re-appended. With [A, B, C], this call
        // shows A and leaves [B, C, A], so the next call shows B.
        final AdInfo info = ads.poll();
        ads.add(info);

        View view = LayoutInflater.from(context).inflate(layoutProvider.getItemOrder(info), parent, false);

        ImageView imageView = (ImageView) view.findViewById(AppResources.IdRes.reading__single_image_view__image);

        TextView titleView = (TextView) view.findViewById(AppResources.IdRes.reading__app_ad_view__title);

        TextView descView = (TextView) view.findViewById(AppResources.IdRes.reading__app_ad_view__summary);

        // downloadUrl is loaded as the image, title and packageName fill the two text views.
        Glide.with(context).load(info.downloadUrl).into(imageView);
        titleView.setText(info.title);
        descView.setText(info.packageName);

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view2) {
                String decoded = Strings.text("");
                // Reports the click with the ad's report URL and action type before any
                // navigation.
                Tracker.getInstance().logEvent(decoded, info.buildReportUrl(), info.getActionType());
                // iconUrl is used as the click target; an empty one makes the click only log.
                if (!TextUtils.isEmpty(info.iconUrl)) {
                    Navigator uiNavigator = FeatureHost.getInstance(view.getContext()).queryFeature(Navigator.class);
                    // Tries to open the URI from the application's top activity first; only when
                    // that returns false does the in-app Navigator load the same URL.
                    if (!ActivityUtils.tryOpenUri(DkApp.get().getTopActivity(), Uri.parse(info.iconUrl))) {
                        uiNavigator.navigateSmoothly(info.iconUrl);
                    }
                }
            }
        });

        // The close control's id comes from layoutProvider.getIconSize(); layouts without that
        // view get no close handler.
        View hideButton = view.findViewById(layoutProvider.getIconSize());
        if (hideButton != null) {
            hideButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view2) {
                    // Clicks are ignored unless ViewIdleChecker reports the ad view idle.
                    if (ViewIdleChecker.isIdleForAd(view)) {
                        hideAd(view);
                    }
                }
            });
        }

        // Tags the view with the AdInfo so attachView takes its AdInfo branch on first attach.
        view.setTag(info);
        return view;
    }
    /**
     * Reads back the ad object stored as the view tag; returns null for a null view or any tag
     * that is not AdData, such as a plain view.
     */
    final AdData getAdData(View adView) {
        if (adView == null) {
            return null;
        }
        if (!(adView.getTag() instanceof AdData)) {
            return null;
        }
        return (AdData) adView.getTag();
    }
    /**
     * Hides an ad and notifies the reading screen; called from the close controls and from the
     * ad-list close action.
     */
    final void hideAd(View adView) {
        ReadingTimeUtil.markReadingTime();
        // 4 is View.INVISIBLE, so the ad keeps its layout space instead of collapsing.
        adView.setVisibility(4);
        // The PDF page feature is optional; when present, its current page is passed to
        // isPageSelected and setEnabledFlag(false) is called on it.
        PdfPageView pdfView = FeatureHost.getInstance(adView.getContext()).queryFeature(PdfPageView.class);
        if (pdfView != null) {
            pdfView.isPageSelected(pdfView.getCurrentPage());
            pdfView.setEnabledFlag(false);
        }
        // Read into a local once, so the null check and the call use the same reference.
        AdViewListener callback = this.listener;
        if (callback != null) {
            callback.onClosed();
        }
    }
    /**
     * adSwitch wraps the same adLogger created just above, so availability checks and logging in
     * setFilePath and setTitle refer to one shared object.
     */
    public AdViewFactory(AdLoader adLoader, ToolbarLayoutSpec layoutProvider) {
        this.exposureTracker = new AdCounters();
        this.recentAds = new ArrayList();
        this.adLoader = adLoader;
        this.adLogger = new AdSizeProvider();
        this.adSwitch = new PageAnnotation(this.adLogger);

        this.layoutProvider = layoutProvider;
    }
    /**
     * Builds a native ad view for one request, or null when AdManager has no matching item or any
     * step throws.
     */
    private View inflateNativeAd(Context context, ViewGroup parent, AdRequest config) {
        ItemInfo item = AdManager.getInstance().findItem(config.filePath, config.page, config.query, config.forceRefresh, config.label);
        if (item == null) {
            return null;
        }
        View view;
        // Any Throwable from inflation or binding returns null, which lets inflateAdItem fall
        // through to the ad-list source.
        try {
            view = LayoutInflater.from(context).inflate(layoutProvider.getItemOrder(item), parent, false);

            // Only kinds 4, 6, 7, 20 and 60 get media binding; any other kind gets just the shared
            // text and click binding below.
            switch(item.kind) {
                // Large image from the first tag's label, plus item.size loaded as a logo.
                case 4:{
                    if (item.tags != null && !item.tags.isEmpty()) {
                        String iconUrl = item.tags.get(0).label;
                        ImageView advertImage = (ImageView) view.findViewById(AppResources.IdRes.reading__large_image_view__image);
                        if (advertImage != null) {
                            Glide.with(context).load(iconUrl).into(advertImage);
                        }
                    }

                    if (item.size != null) {
                        ImageView logoView = (ImageView) view.findViewById(AppResources.IdRes.reading__app_ad_view__logo);
                        if (logoView != null) {
                            // CenterCrop runs first, then corners are rounded by 9dp converted to
                            // pixels for the device density.
                            Glide.with(context).load(item.size).transform(new BitmapTransformation[]{new CenterCrop(context), new RoundedCornersTransformation(context, DisplayUtils.dpToPx(context, 9.0F))}).into(logoView);
                        } else {
                            ImageView adImage = (ImageView) view.findViewById(AppResources.IdRes.reading__single_image_view__image);
                            if (adImage != null) {
                                Glide.with(context).load(item.size).into(adImage);
                            }
                        }
                    }
                    break;
                }
                // Image source priority: first tag label, else item.size; when both are missing
                // Glide is given an empty string.
                case 6:{
                    ImageView adImage = (ImageView) view.findViewById(AppResources.IdRes.reading__single_image_view__image);
                    String imgUrl = "";
                    if (item.tags != null && !item.tags.isEmpty()) {
                        imgUrl = item.tags.get(0).label;
                    } else if (!TextUtils.isEmpty(item.size)) {
                        imgUrl = item.size;
                    }

                    Glide.with(context).load(imgUrl).into(adImage);
                    break;
                }
                // Three images load only when there are at least three tags; with two or fewer,
                // none of the grid images are set.
                case 7:{
                    if (item.tags != null && item.tags.size() >= 3) {
                        ImageView img1 = (ImageView) view.findViewById(AppResources.IdRes.reading__multi_image_view__img1);
                        loadImageInto(context, img1, item.tags.get(0).label);
                        ImageView img2 = (ImageView) view.findViewById(AppResources.IdRes.reading__multi_image_view__img2);
                        loadImageInto(context, img2, item.tags.get(1).label);
                        ImageView img3 = (ImageView) view.findViewById(AppResources.IdRes.reading__multi_image_view__img3);
                        loadImageInto(context, img3, item.tags.get(2).label);
                    }

                    // Without a logo, the info block gets 14dp horizontal padding; otherwise the
                    // logo is loaded as in kind 4.
                    if (TextUtils.isEmpty(item.size)) {
                        View adInfo = view.findViewById(AppResources.IdRes.reading__app_ad_view__info);
                        if (adInfo != null) {
                            int padding_px = DisplayUtils.dpToPx(context, 14.0F);
                            adInfo.setPadding(padding_px, 0, padding_px, 0);
                        }
                    } else {
                        ImageView logoView = (ImageView) view.findViewById(AppResources.IdRes.reading__app_ad_view__logo);
                        if (logoView != null) {
                            Glide.with(context).load(item.size).transform(new BitmapTransformation[]{new CenterCrop(context), new RoundedCornersTransformation(context, DisplayUtils.dpToPx(context, 9.0F))}).into(logoView);
                        } else {
                            ImageView adImage = (ImageView) view.findViewById(AppResources.IdRes.reading__single_image_view__image);
                            if (adImage != null) {
                                Glide.with(context).load(item.size).into(adImage);
                            }
                        }
                    }
                    break;
                }
                // The view from getMinHeight() (the same id bindNativeAd uses for the action
                // button) is hidden for TYPE_ONE and shown otherwise, but only when the item has a
                // title.
                case 20:{
                    if (item.tags != null && !item.tags.isEmpty()) {
                        ImageView adImage = (ImageView) view.findViewById(AppResources.IdRes.reading__large_image_view__image);
                        Glide.with(context).load(item.tags.get(0).label).into(adImage);
                    }
                    if (view != null && item.hasTitle()) {
                        if (item.level == ItemInfo.TYPE_ONE) {
                            view.findViewById(layoutProvider.getMinHeight()).setVisibility(View.GONE);
                        } else {
                            view.findViewById(layoutProvider.getMinHeight()).setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                // Video ads need a non-empty material path and a video view; the volume button
                // toggles mute and swaps its icon to match.
                case 60:{
                    if (!TextUtils.isEmpty(item.material)) {
                        final VideoTextureView video = (VideoTextureView) view.findViewById(AppResources.IdRes.reading__video_view__video);
                        if (video != null) {
                            video.setVideoPath(item.material);
                            final ImageView volume = (ImageView) view.findViewById(AppResources.IdRes.reading__app_ad_view__volume);
                            volume.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    if (video.isMuted()) {
                                        video.unmute();
                                        volume.setImageResource(AppResources.DrawableIds.reading__video_view__unmute);
                                    } else {
                                        video.mute();
                                        volume.setImageResource(AppResources.DrawableIds.reading__video_view__mute);
                                    }
                                }
                            });
                        }
                    }

                    if (item.size != null) {
                        ImageView logoView = (ImageView) view.findViewById(AppResources.IdRes.reading__app_ad_view__logo);
                        if (logoView != null) {
                            Glide.with(context).load(item.size).transform(new BitmapTransformation[]{new CenterCrop(context), new RoundedCornersTransformation(context, DisplayUtils.dpToPx(context, 9.0F))}).into(logoView);
                        } else {
                            ImageView adImage = (ImageView) view.findViewById(AppResources.IdRes.reading__single_image_view__image);
                            if (adImage != null) {
                                Glide.with(context).load(item.size).into(adImage);
                            }
                        }
                    }
                    break;
                }default:
                    break;
            }
            // bindNativeAd sets the tag and texts; bindClickTargets then wires the listeners,
            // using the same item.
            if (view != null) {
                bindNativeAd(context, item, view);
                bindClickTargets(context, item, view);
            }
        } catch (Throwable exception) {
            return null;
        }
        // Successful views update the recent list in most-recently-used order.
        if (view != null) {
            // contains uses equals; the loop then locates the entry by itemId, keeping the last
            // index that matches.
            if (recentAds.contains(item)) {
                int index = -1;
                for (AdData ad : recentAds) {
                    if (ad instanceof ItemInfo && ((ItemInfo)ad).itemId.contentEquals(item.itemId)) {
                        index = recentAds.indexOf(ad);
                    }
                }
                if (index != -1) {
                    // Moves the matched entry to the end by removing it and appending the new
                    // item.
                    recentAds.remove(index);
                    recentAds.add(item);
                }
            } else {
                recentAds.add(item);
                // Keeps at most maxRecentAds entries: adding an 11th distinct item makes size 11 >
                // 10, so the oldest at index 0 is dropped.
                if (recentAds.size() > maxRecentAds) {
                    recentAds.remove(0);
                }
            }
        }
        return view;
    }
    /**
     * Tries each request in list order and returns the first non-null view; a null or empty list
     * returns null.
     */
    private View inflateFirstAvailable(Context context, ViewGroup parent, LinkedList<AdRequest> configs) {
        View view = null;
        if (configs != null && !configs.isEmpty()) {
            for (AdRequest config : configs) {
                // Null entries fail the instanceof test and are skipped.
                if (!(config instanceof AdRequest)) {
                    continue;
                }
                view = inflateAdItem(context, parent, config);
                if (view != null) {
                    break;
                }
            }

            return view;
        } else {
            return null;
        }
    }
    /**
     * Sets item.featured, counts the event, fills the texts and sign views, picks the action label
     * and wires the close control.
     */
    private void bindNativeAd(Context context, final ItemInfo item, View view) {
        // For TYPE_TWO items, featured is true only when the origin package is installed;
        // otherwise a miss is counted. Other levels count a load and are never featured.
        if (item.level == ItemInfo.TYPE_TWO) {
             if (PackageChecker.isPackageInstalled(context, item.origin)) {
                item.featured = true;
            } else {
                // Counter updates are made under this object's lock.
                synchronized (this) {
                    this.exposureTracker.incrementMisses();
                }
                item.featured = false;
            }
        } else {
            synchronized (this) {
                this.exposureTracker.incrementLoads();
            }
            item.featured = false;
        }

        View badgeView = view.findViewById(AppResources.IdRes.reading__app_ad_view__ad_sign_bold);
        View simpleSign = view.findViewById(AppResources.IdRes.reading__app_ad_view__ad_sign);
        TextView titleView = (TextView) view.findViewById(AppResources.IdRes.reading__app_ad_view__title);
        // A non-empty description shows the trimmed title view and the plain sign (0 is VISIBLE, 8
        // is GONE); an empty one hides the title and shows the bold sign.
        if (!TextUtils.isEmpty(item.description)) {
            if (titleView != null) {
                titleView.setText(item.description.trim());
                titleView.setVisibility(0);
            }
            if (badgeView != null && simpleSign != null) {
                badgeView.setVisibility(8);
                simpleSign.setVisibility(0);
            }
        } else {
            if (titleView != null) {
                titleView.setVisibility(8);
            }
            if (badgeView != null && simpleSign != null) {
                badgeView.setVisibility(0);
                simpleSign.setVisibility(8);
            }
        }

        final TextView descView = (TextView) view.findViewById(AppResources.IdRes.reading__app_ad_view__summary);
        // The summary view shows the trimmed title; a null or empty title leaves whatever the
        // layout had.
        if (!TextUtils.isEmpty(item.title) && descView != null) {
            descView.setText(item.title.trim());
            // For kind 6, TYPE_TWO, with no tags, the line count is checked after layout via post,
            // because getLineCount is only valid once the text is laid out; single-line text gets
            // 10dp top padding.
            if (6 == item.kind && item.level == ItemInfo.TYPE_TWO && (item.tags == null || item.tags.isEmpty())) {
                descView.post(new Runnable() {
                    public void run() {
                        if (descView.getLineCount() == 1) {
                            descView.setPadding(0, DisplayUtils.dpToPx(context, 10.0F), 0, 0);
                        }
                    }
                });
            }
        }

        TextView actionButton = (TextView) view.findViewById(layoutProvider.getMinHeight());
        if (actionButton != null && item.level == ItemInfo.TYPE_TWO) {
            // Label choice: featured items use getMaxItems; otherwise an origin that adLogger
            // reports as downloading uses getPaddingTop, kind 6 with tags uses getPaddingBottom,
            // and anything else uses getItemWidth(item).
            if (!item.featured) {
                boolean hasApp = adLogger.isDownloading(item.origin);
                if (hasApp) {
                    actionButton.setText(layoutProvider.getPaddingTop());
                } else if (item.kind == 6 && item.tags != null && !item.tags.isEmpty()) {
                    actionButton.setText(layoutProvider.getPaddingBottom());
                } else {
                    actionButton.setText(layoutProvider.getItemWidth(item));
                }
            } else {
                actionButton.setText(layoutProvider.getMaxItems());
            }
        }

        // Close needs the view idle; when ReaderUtils.isMiui() returns true and the tag is an
        // ItemInfo, AdManager asks for confirmation first.
        View closeButton = view.findViewById(layoutProvider.getIconSize());
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!ViewIdleChecker.isIdleForAd(view)) {
						return;
					}
                    if (ReaderUtils.isMiui()) {
						AdData itemdata = AdViewFactory.this.getAdData(view);
						if (itemdata instanceof ItemInfo) {
							AdManager.getInstance().confirmClose((ItemInfo)itemdata, new IntResultListener() {
                                public void onResult(int choice) {
                                    // A result of -1 keeps the ad shown; any other value hides it.
                                    if (choice == -1) {
                                        return;
                                    } else {
                                        hideAd(view);
                                    }
                                }
                            });
							return;
						}
					} else {
						hideAd(view);
					}
                }
            });
        }

        // Tag is set last so getAdData, attachView and createView see the ItemInfo.
        view.setTag(item);
    }
    /**
     * Last-resort source: binds the next AdItemList from AdQueue, returning null when the request
     * does not allow it, the queue has nothing, the list is empty, or binding fails.
     */
    private View inflateTaobaoAd(final Context context, final ViewGroup parent, AdRequest config) {
        if (!config.allowTaobao) {
            return null;
        }
        final AdItemList adRequest = AdQueue.getInstance().nextAd();
        if (adRequest == null) {
            return null;
        }
        if (adRequest.isEmpty()) {
            return null;
        }

        final ViewGroup bookView = (ViewGroup) LayoutInflater.from(context).inflate(AppResources.LayoutIds.reading__taobao_item_ad_view, parent, false);
        // style 1 when bit 0 of the account flags is set, else 2
        boolean ad = ((AccountManager.getInstance().getFlags() & 1) == 1);
        int by = ad ? 1 : 2;
        // The binder style index chosen above goes to create, and bind reports success as a
        // boolean.
        boolean tag = new AdListBinder(create(by))
                .bind(context, adRequest, bookView,
                new AdActionListener() {
                    public void onClose(View view) {
                        hideAd(bookView);
                    }
                    // Item clicks show a dialog with the landing page title; the tracker is reset
                    // before the dismiss listener is attached, so only a trigger during this
                    // dialog counts an error.
                    public void onItemClick(View view, LandingPageInfo page) {
                        final AdInfoDialog dialog = new AdInfoDialog(context, new AdDialogStyle());
                        dialog.setMessage(page.title);
                        dialog.show();
                        final DialogCloseTracker tracker = new DialogCloseTracker();
                        tracker.reset();
                        dialog.setOnDismissListener(new AdEventSource.OnDismissListener() {
                            public void onDismiss(AdEventSource ad) {
                                if (tracker.isTriggered()) {
                                    AdViewFactory.this.exposureTracker.incrementErrors();
                                }
                            }
                        });
                    }
                });
        if (!tag) {
            return null;
        }
        // Tagged with the AdItemList so attachView logs it through AutoLogger.
        bookView.setTag(adRequest);
        return bookView;
    }
    /**
     * Gates and orders the three ad sources for one request; returns null for a null request or
     * when ReadingTimeUtil says not to show or reading was recent.
     */
    private View inflateAdItem(Context context, ViewGroup parent, AdRequest config) {
       if (config == null) {
           return null;
       }
       if (!ReadingTimeUtil.shouldShow(context)) {
           return null;
       }
       if (ReadingTimeUtil.isRecentlyRead()) {
           return null;
       }
        // Only the path equal to the decoded constant tries the cached single-image ad; an empty
        // cache still falls through to the native source.
        if (TextUtils.equals(config.filePath, Strings.text(""))) {
            View adView = inflateSingleImageAd(context, parent);
            if (adView != null) {
                return adView;
            }
        }
        View adView = inflateNativeAd(context, parent, config);
        if (adView != null) {
            return adView;
        }
        return inflateTaobaoAd(context, parent, config);
    }
    /**
     * Attaches click handling; TYPE_ONE items launch through the application's top activity,
     * others through the given context.
     */
    private void bindClickTargets(Context context, ItemInfo item, View adView) {
        if (adView == null) {
            return;
        }
        // For TYPE_ONE, the getItemSpacing view and the hidden tool ids all share one
        // AdClickListener.
        if (item.level == ItemInfo.TYPE_ONE) {
            AdClickListener listener = new AdClickListener(item, adView, this.exposureTracker, new ActivityLauncher(DkApp.get().getTopActivity(), item));
            ClickBinder.of(adView)
                    .addTarget(layoutProvider.getItemSpacing())
                    .addTargets(layoutProvider.getHiddenToolIds(item))
                    .setClickListener(listener);
        } else {
            // For other levels, only the hidden tool ids get the AdClickListener; the
            // getItemSpacing view gets an AdImpressionTask as its listener, and only above API 19.
            AdClickListener listener = new AdClickListener(item, adView, this.exposureTracker, new ContextLauncher(context, item));
            ClickBinder.of(adView)
                    .addTargets(layoutProvider.getHiddenToolIds(item))
                    .setClickListener(listener);
            if (Build.VERSION.SDK_INT > 19) {
                ClickBinder.of(adView)
                        .addTarget(layoutProvider.getItemSpacing())
                       .setClickListener(new AdImpressionTask(context, item, adView, this.adSwitch,
                       this.exposureTracker, this.adLogger, layoutProvider));
            }
        }
    }

    /**
     * Sets a UrlDrawable rather than using Glide; a null context, null view or empty URL leaves
     * the view unchanged.
     */
    private void loadImageInto(Context context, ImageView imageView, String url) {
        if (context == null || imageView == null || TextUtils.isEmpty(url)) {
            return;
        }
        UrlDrawable drawable = new UrlDrawable(context);
        drawable.setUrl(url);
        imageView.setImageDrawable(drawable);
    }
    /**
     * Builds one ad view for a page, or null when the loader refuses or no filters are given.
     */
    @Override
    public View createView(Context context, ViewGroup parent, String[] pathFilters, int pageIndex, boolean allowTaobao) {
        if (!this.adLoader.canLoad()) {
            return null;
        }
        if (pathFilters.length == 0) {
            return null;
        }
        LinkedList<AdRequest> configList = new LinkedList();
        // One request per filter, all sharing the page and the allow flag, with forceRefresh false
        // and a null label.
        for (int i = 0; i < pathFilters.length; ++i) {
            String filePath = pathFilters[i];
            AdRequest config = new AdRequest();
            config.filePath = filePath;
            config.page = pageIndex;
            config.forceRefresh = false;
            config.label = null;
            config.allowTaobao = allowTaobao;
            configList.add(config);
        }

        View adView = inflateFirstAvailable(context, parent, configList);
        // Native items other than kind 20 and not highlighted are wrapped in a FrameLayout that
        // fills its parent (-1), with the ad at full width, wrapped height and centered (gravity
        // 17).
        if (adView != null && adView.getTag() instanceof ItemInfo) {
            ItemInfo info = (ItemInfo) adView.getTag();
            if (info.kind != 20 && !info.isKindHighlighted()) {
                FrameLayout container = new FrameLayout(context);
                container.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                container.addView(adView, new FrameLayout.LayoutParams(-1, -2, 17));
                // The tag is copied to the wrapper so getAdData and attachView still find the
                // ItemInfo on the returned view.
                container.setTag(adView.getTag());
                adView = container;
            }
        }

        // onAdShown is reported only when a view was produced.
        if (adView != null) {
            this.adLoader.onAdShown();
        }

        return adView;
    }

    /**
     * Resets the shared AdManager singleton, which affects every user of it.
     */
    @Override
    public void detach() {
        AdManager.getInstance().reset();
    }

    /**
     * Forwards the visible page to the loader.
     */
    @Override
    public void setVisiblePage(int page) {
        this.adLoader.setPage(page);
    }

    /**
     * Records the first attach of an ad; the active flag stops repeat logging when the same tagged
     * view is attached again.
     */
    @Override
    public void attachView(View view) {
        AdData adData = getAdData(view);
        if (adData != null && !adData.active) {
            adData.active = true;
            if (adData instanceof AdItemList) {
                AutoLogger.getInstance().logView(view);
            } else if (adData instanceof ItemInfo) {
                // Native ads count a hit, which isReady uses, and report to AdManager.
                this.exposureTracker.incrementHits();
                AdManager.getInstance().reportClick((ItemInfo)adData);
            } else if (adData instanceof AdInfo) {
                AutoLogger.getInstance().logView(view);
                AdInfo information = (AdInfo)adData;
                Tracker.getInstance().logEvent(Strings.text(""), information.buildReportUrl(), information.getActionType());
            }

        }
    }

    /**
     * Logs the file path only while adSwitch reports itself unavailable.
     */
    @Override
    public void setFilePath(String filePath) {
        if (!this.adSwitch.isAvailable()) {
            this.adLogger.logImpression(filePath);
        }
    }

    @Override
    public void setCallback(AdViewListener callback) {
        this.listener = callback;
    }

    /**
     * Supported books have their AdManager entries cleared; onAdShown is called either way.
     */
    @Override
    public void setAnnotationCallback(BookItem book) {
        if (book.isSupported()) {
            AdManager.getInstance().clearFor(book.getFilePath());
        }
        this.adLoader.onAdShown();
    }

    /**
     * Passes the query to adLogger.logClick.
     */
    @Override
    public void setSearchQuery(String query) {
        this.adLogger.logClick(query);
    }

    /**
     * True only when the app config is enabled and the hit count is one short of a multiple of 11:
     * hits 10 gives 11 % 11 == 0, true; hits 11 gives 12, false; hits 21 is true again.
     */
    @Override
    public boolean isReady() {
        if (!AppConfig.getInstance().isEnabled()) {
            return false;
        }
        return (this.exposureTracker.getHits() + 1) % 11 == 0;
    }

    /**
     * Returns exposureTracker.takeHits(), the counter attachView increments for native ads.
     */
    @Override
    public int getPageCount() {
        return this.exposureTracker.takeHits();
    }

    /**
     * Logs the title only while adSwitch reports itself unavailable, as setFilePath does.
     */
    @Override
    public void setTitle(String title) {
        if (!this.adSwitch.isAvailable()) {
            this.adLogger.logExposure(title);
        }
    }

    /**
     * Returns takeMisses(), the counter bindNativeAd increments for TYPE_TWO items whose package
     * is not installed.
     */
    @Override
    public int getCurrentPage() {
        return this.exposureTracker.takeMisses();
    }

    /**
     * Returns takeSkips(); this class never increments it, but the tracker is handed to
     * AdClickListener and AdImpressionTask.
     */
    @Override
    public int getZoomLevel() {
        return this.exposureTracker.takeSkips();
    }

    /**
     * Returns takeRetries(); like skips, it is not incremented here.
     */
    @Override
    public int getRotation() {
        return this.exposureTracker.takeRetries();
    }

    /**
     * Returns takeLoads(), incremented by bindNativeAd for items that are not TYPE_TWO.
     */
    @Override
    public int getScrollPosition() {
        return this.exposureTracker.takeLoads();
    }

    /**
     * Returns takeErrors(), incremented when an ad-list landing dialog is dismissed after its
     * DialogCloseTracker triggered.
     */
    @Override
    public int getViewMode() {
        return this.exposureTracker.takeErrors();
    }
}
