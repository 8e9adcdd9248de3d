/*
 * Runs the full-screen player page for chapter-based audio books, with one page instance and one
 * playback controller shared across the app. The static open methods reset or rebuild the shared
 * page for a new book. Attaching the page registers a playback listener and media-session controls
 * and calls initPlay, which finds or fetches the book, opens its session and loads a detail web
 * page under the player. Player callbacks come back through the shared static page to refresh
 * progress, chapter, play state and purchase prompts. While the page is detached, they drive a
 * small floating audio dialog instead. Detaching either hands playback to that dialog or stops and
 * unbinds everything.
 */
package app.audio.menu;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.duokan.reader.DkApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.api.book.AppConfig;
import app.api.book.AudioDetail;
import app.api.book.BookDetailResponse;
import app.api.book.SessionRegistry;
import app.audio.playback.MediaPlaybackController;
import app.audio.playback.PlayState;
import app.audio.playback.PlayerError;
import app.audio.playback.PlaybackListener;
import app.audio.playback.PlaybackQueue;
import app.book.model.BookItem;
import app.book.model.ChapterEntry;
import app.book.model.PageRange;
import app.book.model.CloudChapterBook;
import app.cloud.books.BookRegistry;
import app.cloud.books.PageRef;
import app.cloud.books.PrivilegeManager;
import framework.page.BasePage;
import app.reader.ui.widget.DialogListener;
import framework.page.FeatureHost;
import framework.page.PageHost;
import app.books.reader.services.share.social.sender.ShareSenderBuilder;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.ui.ReaderFeature;
import app.privacy.PrivacyManager2;
import app.client.reader.stats.Analytics;
import app.core.ui.scroll.AdEventSource;
import app.reader.core.ui.audio.AudioChapterPage;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;
import app.core.ui.scroll.ScrollContainer;
import app.reader.ui.widget.ActionDialog;
import app.reader.ui.widget.AvatarMaskDrawable;
import app.reader.ui.widget.ItemListView;
import app.reader.ui.widget.PopupDialog;
import app.reader.ui.widget.RoundedDrawable;
import app.reader.ui.widget.RowDivider;
import app.reader.ui.widget.TimeFormatter;
import app.reader.ui.widget.ToastUtil;
import app.reader.core.util.Strings;
import app.reader.util.DownloadEntry;
import app.reader.util.net.NetworkMonitor;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import app.store.search.WebPage;
import app.reader.common.event.AutoPayEvent;
import app.reader.common.util.UiThread;
import app.main.reader.domain.store.FictionService;
import app.book.model.BookOpener;
import app.lib.core.media.session.MediaControlListener;
import app.lib.core.media.session.MediaSessionController;
import app.lib.core.media.session.TrackInfo;
import app.view.autolog.AutoLogger;

/**
 * Implements BookListener so that cloud book changes reach onCloudFictionsChanged between attach
 * and detach.
 */
public class AudioPlayerPage extends WebPage implements BookRegistry.BookListener {
    /**
     * The single shared page returned by every open call. Player callbacks reach the page through
     * this field rather than through the enclosing instance, so they update views only while it is
     * attached.
     */
    static AudioPlayerPage sAudioController = null;
    /**
     * The floating audio dialog used while the page is detached. open, showAudioDialog and several
     * player callbacks hide the showing one before it is replaced or no longer needed.
     */
    static AudioDialog sAbkDialog = null;
    /**
     * URL to load once the intermediate page started by loadDetailPage has finished;
     * onPageFinished clears it after use.
     */
    private String mReloadUrl;
    /**
     * Purchase info keyed by chapter index and read by showChapterOptions. A missing or null entry
     * makes it request the info again.
     */
    private final HashMap<Integer, JSONObject> mServerInfoes = new HashMap();
    /**
     * Formats the remaining sleep-timer time in updateTimerText.
     */
    final SimpleDateFormat minuteFormat = new SimpleDateFormat(Strings.lookup(""));
    final SimpleDateFormat dateFormat = new SimpleDateFormat(Strings.lookup(""));
    /**
     * Listener registered with the shared player. onAttachToStub creates it only when it is null,
     * and unbinding or closing the page clears it.
     */
    private PlaybackListener mAbkPlayerCallback = null;
    /**
     * Book passed in by the open overload that takes a book. initPlay uses it instead of a lookup
     * when its uuid matches mBookUuid.
     */
    private CloudChapterBook mReadyToPlayBook = null;
    AudioDetail mAudioDetail = null;
    Bitmap mBlurBitmap = null;
    /**
     * Uuid of the book the page shows. open compares it with the requested uuid to decide whether
     * the page must be reset.
     */
    private String mBookUuid = "";
    private String mDetailUrl = "";
    boolean mIsReadingPositionSynced = false;
    AudioChapterPage mAbkPurchaseController = null;
    MediaSessionController mMediaSessionManager = null;
    /**
     * True once the content has scrolled below the top. chooseStatusBarStyle reports this value as
     * the status bar style.
     */
    private boolean mLightStatusBar = false;
    /**
     * Set by the first back press so that later presses before detach do nothing more;
     * onDetachFromStub clears it.
     */
    private boolean mQuit = false;
    private ChapterMenu mAbkMenu = null;
    /**
     * When set, the next switch to PLAYING shows the continue toast once and clears the flag.
     */
    boolean mIsReadingPositionChanged = false;
    /**
     * Whether the server info reported coupons. It is passed on to each purchase page this class
     * creates.
     */
    boolean mHasCoupons = false;
    /**
     * Process-wide playback controller. Playback goes on through it after this page detaches.
     */
    final MediaPlaybackController mPlayer = MediaPlaybackController.getInstance();
    /**
     * The view fields are looked up during field initialization. Java runs that after the
     * superclass constructor returns, so the page layout must already be in place by then.
     */
    final ScrollContainer mContentView = (ScrollContainer) findViewById(IdRes.audio__audio_player_view__audio_content_view);
    final LinearLayout mPlayerView = (LinearLayout) findViewById(IdRes.audio__audio_player_view__audio_panel);
    /**
     * Inflated separately, then added over the content in the constructor with the theme's page
     * header height.
     */
    private final FrameLayout mHeaderView = ((FrameLayout) LayoutInflater.from(getContext()).inflate(LayoutIds.audio__audio_player_header_view, null, false));
    private final TextView mHeaderTextView = (TextView) mHeaderView.findViewById(IdRes.audio__audio_player_view__title);
    private final View mCopyRightView = findViewById(IdRes.audio__audio_player_view__copyright);
    private final TextView mVipView = (TextView) findViewById(IdRes.audio__audio_player_view__vip);
    final TextView mTitleView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_title);
    private final TextView mAuthorView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_author);
    private final TextView mCasterView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_caster);
    final TextView mSerialStatusView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_serial_status);
    private final TextView mListenerView = (TextView) findViewById(IdRes.audio__audio_player_view__listener);
    private final TextView mAddBookshelfView = (TextView) findViewById(IdRes.audio__audio_player_view__add_bookshelf);
    private final View mPlayBgView = findViewById(IdRes.audio__audio_player_view__audio_play_loading);
    private final ImageView mPlayImgView = (ImageView) findViewById(IdRes.audio__audio_player_view__audio_play_img);
    private final TextView mCurrentPositionView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_current_position);
    private final TextView mTotalLengthView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_total_length);
    private final View mPrevView = findViewById(IdRes.audio__audio_player_view__audio_prev);
    private final View mNextView = findViewById(IdRes.audio__audio_player_view__audio_next);
    private final View mTimerView = findViewById(IdRes.audio__audio_player_view__audio_timer);
    private final View mSpeedView = findViewById(IdRes.audio__audio_player_view__audio_speed);
    private final TextView mTimerDesView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_timer_des);
    private final TextView mSpeedHintView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_speed_hint);
    private final TextView mSpeedDesView = (TextView) findViewById(IdRes.audio__audio_player_view__audio_speed_des);
    final ImageView mCoverView = (ImageView) findViewById(IdRes.audio__audio_player_view__audio_cover);
    private final ImageView mCoverVipView = (ImageView) findViewById(IdRes.audio__audio_player_view__audio_cover_vip);
    final View mPurchaseContainer = findViewById(IdRes.audio__audio_player_view__purchase_container);
    private final TextView mPurchaseHintView = (TextView) findViewById(IdRes.audio__audio_player_view__purchase_hint);
    private final TextView mPurchaseView = (TextView) findViewById(IdRes.audio__audio_player_view__purchase);
    final SeekBar mSeekerView = (SeekBar) findViewById(IdRes.audio__audio_player_view__audio_seeker);

    /**
     * Builds the header and wires every control to the shared player. It also installs drawables
     * whose look follows the scroll position. No playback starts here; that waits for
     * onAttachToStub.
     */
    public AudioPlayerPage(PageHost context) {
        super(context);
        this.mWebView.setWebViewType(1);
        this.mWebView.setVerticalOverScrollMode(ListView2.ScrollMode.NEVER);
        ((ViewGroup) getContentView()).addView(this.mHeaderView, new ViewGroup.LayoutParams(-1, ((ReaderFeature) getContext().queryFeature(ReaderFeature.class)).getTheme().getPageHeaderHeight()));
        View close = this.mHeaderView.findViewById(IdRes.audio__audio_player_view__close);
        final View share = this.mHeaderView.findViewById(IdRes.audio__audio_player_view__share);
        final Drawable closeIcon = getDrawable(DrawableIds.audio__audio_player_view__close);
        final Drawable shareIcon = getDrawable(DrawableIds.audio__audio_player_view__share);
        // Header icons fade from white to dark and the header turns opaque as the content scrolls up.
        final Drawable close2 = new Drawable() {
            // progress2 is how far the content has scrolled, as a share of the header height
            // capped at 1. With a 100 px header scrolled 50 px, progress2 is 0.5 and the icon grey
            // is round(127.5) = 128. The title stays transparent because 0.5 is not above 0.5, and
            // the background alpha is (int) 127.5 = 127. At 100 px or more the icon is black and
            // the header is opaque white.
            public void draw(Canvas canvas) {
                float progress = AudioPlayerPage.this.mContentView.getViewportBounds().top;
                // A negative top is an overscroll past the start. Nothing is drawn there, and
                // onViewScrolled hides the header in that case.
                if (progress < 0.0f) {
                    return;
                }
                float progress2 = Math.min(progress / ((float) AudioPlayerPage.this.mHeaderView.getHeight()), 1.0f);
                int alpha = Math.round(255.0f * (1.0f - progress2));
                // The Rect is borrowed from a shared pool and must be released after drawing, as
                // done below.
                Rect r = (Rect) DisplayUtils.rectPool.acquire();
                // The icon sits at a fixed inset of 30 px from the left and 15 px from the top of
                // the close view.
                r.set(30, 15, closeIcon.getIntrinsicWidth() + 30, closeIcon.getIntrinsicHeight() + 15);
                AudioPlayerPage.this.drawTintedIcon(Color.rgb(alpha, alpha, alpha), closeIcon, r, canvas);
                DisplayUtils.rectPool.release(r);
                if (progress2 > 0.5f) {
                    AudioPlayerPage.this.mHeaderTextView.setTextColor(Color.rgb(alpha, alpha, alpha));
                } else {
                    AudioPlayerPage.this.mHeaderTextView.setTextColor(0);
                }
                AudioPlayerPage.this.mHeaderView.setBackgroundColor(Color.argb((int) (255.0f * progress2), 255, 255, 255));
            }

            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter cf) {
            }

            public int getOpacity() {
                return 0;
            }
        };
        final Drawable share2 = new Drawable() {
            // Uses the same fade as the close icon but leaves the header and title alone. The icon
            // is right-aligned with a 30 px inset, measured from the share view's current width.
            public void draw(Canvas canvas) {
                float progress = AudioPlayerPage.this.mContentView.getViewportBounds().top;
                if (progress < 0.0f) {
                    return;
                }
                int alpha = Math.round(255.0f * (1.0f - Math.min(progress / ((float) AudioPlayerPage.this.mHeaderView.getHeight()), 1.0f)));
                Rect r = (Rect) DisplayUtils.rectPool.acquire();
                r.set((share.getWidth() - 30) - shareIcon.getIntrinsicWidth(), 15, share.getWidth() - 30, shareIcon.getIntrinsicHeight() + 15);
                AudioPlayerPage.this.drawTintedIcon(Color.rgb(alpha, alpha, alpha), shareIcon, r, canvas);
                DisplayUtils.rectPool.release(r);
            }

            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter cf) {
            }

            public int getOpacity() {
                return 0;
            }
        };
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioPlayerPage.this.requestBack();
            }
        });
        close.setBackgroundDrawable(close2);
        close.setContentDescription(getContext().getString(StringRes.general__shared__close));
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shares whatever book the player holds at tap time.
                AudioPlayerPage.this.getContext().queryFeature(ReaderFeature.class).shareBooks(AudioPlayerPage.this, AudioPlayerPage.this.mPlayer.getCurrentBook());
            }
        });
        share.setContentDescription(getContext().getString(StringRes.general__shared__share));
        share.setBackgroundDrawable(share2);
        // The share button becomes invisible but still takes space when the sharing-app check
        // reports that the app is not installed.
        if (!new ShareSenderBuilder().build(PrivacyManager2.getInstance()).isWeiXinInstalled(getContext())) {
            share.setVisibility(4);
        }
        // The header starts fully transparent; the close drawable sets its colour as the content
        // scrolls.
        this.mHeaderView.setBackgroundColor(0);
        this.mVipView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The VIP page opens as a half page. When the privilege changes there and the user
                // is now VIP for a VIP-free book, initPlay runs only under two conditions: the
                // current chapter has a non-zero price, and the player is neither playing nor
                // paused. A session that is already running is left alone.
                WebPage halfPage = new WebPage(AudioPlayerPage.this.getContext()) {
                    public void onPrivilegeChanged(PrivilegeManager.VipStatus status) {
                        super.onPrivilegeChanged(status);
                        BookItem b = AudioPlayerPage.this.mPlayer.getCurrentBook();
                        if (b != null && b.isVipFree2() && PrivilegeManager.getInstance().isVip()) {
                            int chapterIndex = AudioPlayerPage.this.mPlayer.getIndex();
                            if (AudioPlayerPage.this.mPlayer.getCurrentBook().getChapterPrice(chapterIndex) != 0 && !AudioPlayerPage.this.mPlayer.isPlaying() && !AudioPlayerPage.this.mPlayer.isPaused()) {
                                AudioPlayerPage.this.initPlay();
                            }
                        }
                    }
                };
                halfPage.loadUrl(AppConfig.getInstance().getVipUrl());
                AudioPlayerPage.this.getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(halfPage, null);
            }
        });
        findViewById(IdRes.audio__audio_player_view__menu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new menu is built from the current book on every tap and kept in mAbkMenu, so
                // state changes can reload its chapters. Tapping with no book does nothing.
                CloudChapterBook book = AudioPlayerPage.this.mPlayer.getCurrentBook();
                if (book != null) {
                    AudioPlayerPage.this.mAbkMenu = new ChapterMenu(AudioPlayerPage.this.getContext(), book);
                    AudioPlayerPage.this.getContext().queryFeature(ReaderFeature.class).showPopupSmoothly(AudioPlayerPage.this.mAbkMenu, null);
                }
            }
        });
        this.mAddBookshelfView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CloudChapterBook book = AudioPlayerPage.this.mPlayer.getCurrentBook();
                // Only a pending book can be added. Once the add succeeds, the button switches to
                // its on-shelf look and the book is saved. Errors are ignored.
                if (book != null && book.isPending()) {
                    book.addToBookshelf(new BookOpener.BookCallback() {
                        public void onLoaded(BookItem book) {
                            AudioPlayerPage.this.updateBookshelfButton(book);
                            PageRange.getInstance().save(book);
                        }

                        public void onError(String error) {
                        }
                    });
                }
            }
        });
        findViewById(IdRes.audio__audio_player_view__audio_play).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Three-way toggle: playing pauses, paused resumes, and any other state starts
                // from scratch through initPlay.
                if (AudioPlayerPage.this.mPlayer.isPlaying()) {
                    AudioPlayerPage.this.pausePlayer();
                } else if (AudioPlayerPage.this.mPlayer.isPaused()) {
                    AudioPlayerPage.this.resumePlayer();
                } else {
                    AudioPlayerPage.this.initPlay();
                }
            }
        });
        this.mPrevView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioPlayerPage.this.mPlayer.playPrevious();
            }
        });
        this.mNextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioPlayerPage.this.mPlayer.playNext();
            }
        });
        this.mTimerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioPlayerPage.this.showTimerDialog();
            }
        });
        this.mSpeedView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioPlayerPage.this.cycleSpeed();
            }
        });
        this.mPlayerView.setBackground(createPlayerBackground());
        final Drawable thumbIcon = getDrawable(DrawableIds.audio__audio_player_view__thumb);
        // Half a thumb width of padding on each side keeps the thumb inside the bar at both ends.
        this.mSeekerView.setPadding(thumbIcon.getIntrinsicWidth() / 2, 0, thumbIcon.getIntrinsicWidth() / 2, 0);
        // Track, buffered range and played range drawn as three stacked bars.
        this.mSeekerView.setBackground(new Drawable() {
            // Draws three bars behind the seek bar, each 9 px tall and centred vertically: the
            // full-width track, the buffered part from secondary progress, and the played part.
            // The played bar ends at the thumb width plus the remaining width scaled by progress
            // over 100. With a 40 px thumb, a 440 px bar and progress 50, it ends at 40 + 400 ×
            // 0.5 = 240.
            public void draw(Canvas canvas) {
                Paint paint = (Paint) DisplayUtils.paintPool.acquire();
                float top = (((float) AudioPlayerPage.this.mSeekerView.getHeight()) / 2.0f) - 4.5f;
                float bottom = (((float) AudioPlayerPage.this.mSeekerView.getHeight()) / 2.0f) + 4.5f;
                float left = ((float) thumbIcon.getIntrinsicWidth()) + ((((((float) AudioPlayerPage.this.mSeekerView.getWidth()) - ((float) thumbIcon.getIntrinsicWidth())) * ((float) AudioPlayerPage.this.mSeekerView.getProgress())) / 100.0f) - 0.0f);
                paint.setColor(Color.parseColor(Strings.lookup("")));
                canvas.drawRect(0.0f, top, (float) AudioPlayerPage.this.mSeekerView.getRight(), bottom, paint);
                paint.setColor(Color.parseColor(Strings.lookup("")));
                canvas.drawRect(0.0f, top, ((((float) AudioPlayerPage.this.mSeekerView.getSecondaryProgress()) / 100.0f) * ((float) AudioPlayerPage.this.mSeekerView.getRight())) - 0.0f, bottom, paint);
                paint.setColor(Color.parseColor(Strings.lookup("")));
                canvas.drawRect(0.0f, top, left, bottom, paint);
                DisplayUtils.paintPool.release(paint);
            }

            public void setAlpha(int alpha) {
            }

            public void setColorFilter(ColorFilter cf) {
            }

            public int getOpacity() {
                return 0;
            }
        });
        this.mSeekerView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. setProgress calls from updateProgress also reach this
                // listener, but with fromUser false, so they do not seek again.
                if (fromUser) {
                    AudioPlayerPage.this.mPlayer.seekToPercent(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.mContentView.getScrollController().setScrollPositionListener(new ListView2.ScrollPositionListener() {
            public void onViewScrollStateChanged(ListView2 view, ListView2.ScrollState oldScrollState, ListView2.ScrollState newScrollState) {
                // Reports the end of a scroll to the page once the list settles to IDLE.
                if (newScrollState == ListView2.ScrollState.IDLE) {
                    AudioPlayerPage.this.notifyScrollEnd();
                }
            }

            public void onViewScrolled(ListView2 view, boolean isScrolling) {
                // Only movement during a scroll is handled here; settling is reported by the state
                // callback above.
                if (!isScrolling) {
                    return;
                }
                float top = view.getViewportBounds().top;
                boolean lightStatusBar = top > 0.0f;
                // updateSystemUi is requested only when the light flag flips, not on every scroll
                // step.
                if (AudioPlayerPage.this.mLightStatusBar != lightStatusBar) {
                    AudioPlayerPage.this.mLightStatusBar = lightStatusBar;
                    AudioPlayerPage.this.getContext().queryFeature(ReaderFeature.class).updateSystemUi(true);
                }
                // The header is hidden during overscroll above the top. Otherwise it is shown and
                // both icons are repainted so their fade follows the position.
                if (top < 0.0f) {
                    AudioPlayerPage.this.mHeaderView.setVisibility(4);
                    return;
                }
                AudioPlayerPage.this.mHeaderView.setVisibility(0);
                close2.invalidateSelf();
                share2.invalidateSelf();
            }
        });
    }

    /**
     * Copies the player's hasPrevious and hasNext into the enabled state of the previous and next
     * buttons.
     */
    private void updatePrevNextState() {
        if (!this.mPlayer.hasPrevious()) {
            this.mPrevView.setEnabled(false);
        } else {
            this.mPrevView.setEnabled(true);
        }
        if (!this.mPlayer.hasNext()) {
            this.mNextView.setEnabled(false);
        } else {
            this.mNextView.setEnabled(true);
        }
    }

    private void loadDetail(CloudChapterBook book) {
        // Refreshes the detail with false as the first argument. On success it parses the server
        // info, records whether the coupon count is above 0, and opens a purchase page with index
        // -1. A failure or a null parse result leaves the page unchanged.
        book.refreshDetail(false, new CloudChapterBook.DetailCallback() {
            public void onDetailFail(CloudChapterBook book) {
            }

            public void onDetailLoaded(CloudChapterBook book) {
                JSONObject serverInfo = BookOpenSession.parseServerInfo(book.getDetailJson());
                if (serverInfo != null) {
                    AudioPlayerPage.this.mHasCoupons = serverInfo.optInt(Strings.lookup("")) > 0;
                    AudioPlayerPage.this.showChapterPurchase(serverInfo, book, -1, AudioPlayerPage.this.mHasCoupons);
                }
            }
        }, null);
    }

    /**
     * Any attached purchase page is detached first, so the previous one does not stay on screen.
     * The new page is pushed on a later UI-thread turn through UiThread.post. A null serverInfo
     * does nothing.
     */
    final void showChapterPurchase(JSONObject serverInfo, CloudChapterBook book, int index, boolean hasCoupon) {
        if (serverInfo != null) {
            if (this.mAbkPurchaseController != null && this.mAbkPurchaseController.isAttached()) {
                this.mAbkPurchaseController.requestDetach();
            }
            this.mAbkPurchaseController = new AudioChapterPage(getContext(), book, index, serverInfo, hasCoupon);
            UiThread.post(new Runnable() {
                public void run() {
                    AudioPlayerPage.this.getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(AudioPlayerPage.this.mAbkPurchaseController, null);
                }
            });
        }
    }

    final void updateHeader(CloudChapterBook book) {
        this.mHeaderTextView.setText(book.getTitle());
        this.mCopyRightView.setVisibility(book.isUnsynced() ? 0 : 4);
        this.mCoverVipView.setVisibility(book.isVipFree2() && PrivilegeManager.getInstance().isAvailable() ? 0 : 4);
        this.mVipView.setVisibility(book.isVipFree2() && PrivilegeManager.getInstance().isAvailable() ? 0 : 4);
        this.mVipView.setText(PrivilegeManager.getInstance().isVip() ? StringRes.audio__audio_player_view__is_vip : StringRes.audio__audio_player_view__vip);
        String author = book.getAuthor();
        if (TextUtils.isEmpty(author)) {
            this.mAuthorView.setVisibility(8);
        } else {
            this.mAuthorView.setVisibility(0);
            this.mAuthorView.setText(String.format(getString(StringRes.audio__audio_player_view__author), new Object[]{author}));
        }
        updateBookshelfButton(book);
        String caster = book.getSerialInfo().speaker;
        if (TextUtils.isEmpty(caster)) {
            this.mCasterView.setVisibility(8);
        } else {
            this.mCasterView.setVisibility(0);
            this.mCasterView.setText(String.format(getString(StringRes.audio__audio_player_view__caster), new Object[]{caster}));
        }
        // The serial status is formatted with the chapter count, using the finished or the
        // in-progress wording.
        this.mSerialStatusView.setText(String.format(book.getSerialInfo().finished ? getString(StringRes.audio__audio_player_view__serial_status_complete) : getString(StringRes.audio__audio_player_view__serial_status_in_progress), new Object[]{Integer.valueOf(book.getChapterCount())}));
        if (this.mAudioDetail != null) {
            String count = this.mAudioDetail.getPlayCount();
            // A play count that is empty or equals the fixed looked-up value leaves the listener
            // text blank.
            if (TextUtils.equals(count, Strings.lookup("")) || TextUtils.isEmpty(count)) {
                this.mListenerView.setText("");
            } else {
                this.mListenerView.setText(String.format(getString(StringRes.audio__audio_player_view__listener), new Object[]{count}));
            }
        } else {
            this.mListenerView.setText("");
        }
        // The chapter title is used when chapters exist. getCurrentChapterIndex keeps the index in
        // range, so an out-of-range player index shows chapter 0.
        if (book.getChapters().size() > 0) {
            this.mTitleView.setText(book.getChapters().get(getCurrentChapterIndex(book)).title);
        } else {
            this.mTitleView.setText(book.getTitle());
        }
        // The cover loads through the application context with a placeholder, and CoverImageTarget
        // receives the result.
        Glide.with(getContext().getApplicationContext()).load(book.getCoverUrl()).placeholder((int) DrawableIds.audio__audio_player_view__placeholder).into(new CoverImageTarget(this));
    }

    private void resumePlayer() {
        this.mPlayer.play();
    }

    private void requestPurchaseInfo(CloudChapterBook book, int index) {
        // A null book does nothing. The index must be a valid chapter index, because it is passed
        // to List.get, which throws outside the range.
        if (book != null) {
            new PurchaseInfoRequest(this, SessionRegistry.registry, book, book.getChapters().get(index), index).open();
        }
    }

    /**
     * The detail URL is not loaded directly. An intermediate page loads first, and onPageFinished
     * continues with the stored URL.
     */
    private void loadDetailPage(String url) {
        this.mReloadUrl = url;
        this.mWebView.loadUrl(Strings.lookup(""));
    }

    /**
     * Paints the icon's shape in one colour by pairing a solid ColorDrawable with the icon under
     * PorterDuff DST_IN. A new mask drawable is built on every call, so each header repaint builds
     * two.
     */
    private void drawTintedIcon(int color, Drawable icon, Rect bounds, Canvas canvas) {
        AvatarMaskDrawable shareDrawable = new AvatarMaskDrawable(new ColorDrawable(color), new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
        shareDrawable.setSourceDrawable(icon);
        shareDrawable.setBounds(bounds);
        shareDrawable.draw(canvas);
    }

    private void releaseMediaSession() {
        // Releasing nulls the field, so later calls do nothing.
        if (this.mMediaSessionManager != null) {
            this.mMediaSessionManager.release();
            this.mMediaSessionManager = null;
        }
    }

    /**
     * Steps the speed through 1, 1.25, 1.5, 2, 0.75 and back to 1. Any value outside that list
     * goes back to 1. Below API 23 this method leaves the speed unchanged and only refreshes the
     * disabled look.
     */
    private void cycleSpeed() {
        double speed;
        if (Build.VERSION.SDK_INT < 23) {
            updateSpeedText();
            return;
        }
        float speed2 = this.mPlayer.getSpeed();
        if (speed2 == 1.0f) {
            speed = 1.25d;
        } else if (((double) speed2) == 1.25d) {
            speed = 1.5d;
        } else if (((double) speed2) == 1.5d) {
            speed = 2.0d;
        } else if (((double) speed2) == 2.0d) {
            speed = 0.75d;
        } else {
            speed = 1.0d;
        }
        this.mPlayer.setSpeed((float) speed);
        updateSpeedText();
    }

    private void updateSpeedText() {
        // Below API 23 both speed labels are greyed, the hint shows 1.0 and gets the disabled
        // background.
        if (Build.VERSION.SDK_INT < 23) {
            this.mSpeedDesView.setTextColor(getResources().getColor(ColorRes.general__shared__cccccc));
            this.mSpeedHintView.setTextColor(getResources().getColor(ColorRes.general__shared__cccccc));
            this.mSpeedHintView.setText(String.valueOf(1.0f));
            this.mSpeedHintView.setBackgroundDrawable(getResources().getDrawable(DrawableIds.audio__audio_player_view__audio_speed_disabled));
            return;
        }
        // value truncates the speed to hundredths: 1.25 gives 125 and the text 1.25, and 1.0 gives
        // 100 and the text 1.0. A speed outside 0.75 to 2.0 is reset to 1.0 on the player.
        float speed = this.mPlayer.getSpeed();
        int value = (int) (100.0f * speed);
        if (speed < 0.75f || speed > 2.0f) {
            this.mPlayer.setSpeed(1.0f);
            speed = 1.0f;
        }
        // Normal speed gets its own label; every other speed fills the custom template.
        this.mSpeedDesView.setText(speed == 1.0f ? getString(StringRes.audio__audio_player_view__speed_normal) : String.format(getString(StringRes.audio__audio_player_view__speed_custom), new Object[]{String.valueOf(((double) value) / 100.0d)}));
        this.mSpeedHintView.setText(String.valueOf(((double) value) / 100.0d));
    }

    /**
     * Stops and then flushes progress. close, open with a different book, and detach while not
     * playing all come through here.
     */
    private void stopPlayback() {
        if (this.mPlayer != null) {
            this.mPlayer.stop();
            this.mPlayer.flushProgress();
        }
    }

    /**
     * The bar shows only for books whose auth device count is 1 or 3, that are not entirely paid,
     * and whose first chapter starts at time 0. startIndex counts every chapter with startTime 0,
     * not only a leading run. With start times 0, 0, 0, 12 it is 3: while the current chapter
     * index is below 3 the hint names 3, and otherwise the need-purchase hint shows. The bar fades
     * in only if it was not already visible.
     */
    final void updatePurchaseBar(CloudChapterBook book) {
        if (book != null) {
            if (!(book.getAuthDeviceCount() == 1 || book.getAuthDeviceCount() == 3) || book.isEntirePaid()) {
                this.mPurchaseContainer.setVisibility(4);
            } else {
                List<ChapterEntry> chapters = book.getChapters();
                if (chapters.isEmpty() || chapters.get(0).startTime > 0) {
                    this.mPurchaseContainer.setVisibility(4);
                    return;
                }
                int startIndex = 0;
                for (ChapterEntry chapter : chapters) {
                    if (chapter.startTime == 0) {
                        startIndex++;
                    }
                }
                if (startIndex == 0) {
                    this.mPurchaseContainer.setVisibility(4);
                    return;
                }
                if (getCurrentChapterIndex(book) < startIndex) {
                    this.mPurchaseContainer.setBackgroundColor(Color.parseColor(Strings.lookup("")));
                    this.mPurchaseView.setTextColor(Color.parseColor(Strings.lookup("")));
                    this.mPurchaseHintView.setText(String.format(getString(StringRes.audio__audio_player_view__purchase_hint), new Object[]{Integer.valueOf(startIndex)}));
                } else {
                    this.mPurchaseContainer.setBackgroundColor(Color.parseColor(Strings.lookup("")));
                    this.mPurchaseView.setTextColor(Color.parseColor(Strings.lookup("")));
                    this.mPurchaseHintView.setText(getString(StringRes.audio__audio_player_view__need_purchase_hint));
                }
                // The click handler is replaced on every refresh, so it always refers to the book
                // passed in.
                this.mPurchaseView.setOnClickListener(new PurchaseClickListener(this, book));
                if (this.mPurchaseContainer.getVisibility() != 0) {
                    DisplayUtils.fadeView(this.mPurchaseContainer, 0f, 1f, DisplayUtils.getAnimDuration(0), true, new ShowPurchaseBarRunnable(this));
                }
            }
        }
    }

    final void showChapterOptions(CloudChapterBook book, int index) {
        // Uses the cached server info for the chapter when an entry is present and not null.
        // Otherwise PurchaseInfoRequest fetches it for that chapter.
        if (!this.mServerInfoes.containsKey(Integer.valueOf(index)) || this.mServerInfoes.get(Integer.valueOf(index)) == null) {
            requestPurchaseInfo(book, index);
        } else {
            showChapterPurchase(this.mServerInfoes.get(Integer.valueOf(index)), book, index, this.mHasCoupons);
        }
    }

    /**
     * Attaches two query parameters from the detail URL to the book before opening it. Unsynced
     * books open locally only after the privacy check answers OK; declining leaves the book
     * unopened. Other books go through openBook.
     */
    private void prepareBook(CloudChapterBook book) {
        if (book != null) {
            HashMap<String, String> urlParams = DownloadEntry.parseQueryParams(this.mDetailUrl);
            book.setUrlParams(urlParams.get(Strings.lookup("")), urlParams.get(Strings.lookup("")));
            if (book.isUnsynced()) {
                PrivacyManager2.getInstance().checkPrivacyAgreed(new PrivacyManager2.PrivacyCallback() {
                    public void onOk() {
                        book.openLocalBook();
                    }

                    public void onNo() {
                    }
                }, Strings.lookup(""));
            } else {
                openBook(book);
            }
        }
    }

    /** Plays the book from the chapter at the index. */
    final void playChapter(CloudChapterBook book, int index) {
        this.mPlayer.play(new PlaybackQueue.PlaybackQueueBuilder().setBook(book).setIndex(index).build());
    }

    /** Starts buying the book: the offer of its first chapter that is neither free nor bought. */
    final void startPurchase(CloudChapterBook book) {
        // Stops at the first chapter whose purchase state is not true, with a missing state
        // counting as false. When every chapter is bought, nothing happens.
        List<ChapterEntry> chapters = book.getChapters();
        for (int i = 0; i < chapters.size(); i++) {
            if (!book.chapterPurchaseState(i).getOrDefault(false)) {
                showChapterOptions(book, i);
                return;
            }
        }
    }

    /**
     * Clamps the player index to the chapter range: -1, or 7 in a five-chapter book, both give 0.
     * An empty chapter list also returns 0, which callers must not pass to get.
     */
    final int getCurrentChapterIndex(CloudChapterBook book) {
        int chapterIndex = this.mPlayer.getIndex();
        if (chapterIndex < 0 || chapterIndex >= book.getChapters().size()) {
            return 0;
        }
        return chapterIndex;
    }

    /**
     * Clears the player's listener and drops the reference, so the next onAttachToStub builds and
     * registers a new one.
     */
    private void unbindPlayer() {
        this.mPlayer.clearListener();
        this.mAbkPlayerCallback = null;
    }

    private void pausePlayer() {
        this.mPlayer.pause();
    }

    // Reuses the shared player page and resets it when another book is requested.
    public static AudioPlayerPage open(PageHost context, String uuid, String url) {
        if (sAudioController == null) {
            sAudioController = new AudioPlayerPage(context);
        }
        // The page is reset only when it already held a different book. An attached page keeps its
        // instance: the old book's update count is reset and playback stops. A detached page is
        // closed, which destroys its web view, and then rebuilt.
        if (!TextUtils.isEmpty(sAudioController.mBookUuid) && !sAudioController.mBookUuid.equals(uuid)) {
            // The blurred bitmap belongs to the old book, so it is recycled on both branches.
            if (sAudioController.mBlurBitmap != null) {
                sAudioController.mBlurBitmap.recycle();
                sAudioController.mBlurBitmap = null;
            }
            if (sAudioController.isAttached()) {
                if (!(sAudioController.mPlayer == null || sAudioController.mPlayer.getCurrentBook() == null)) {
                    sAudioController.mPlayer.getCurrentBook().resetUpdateCount();
                }
                sAudioController.stopPlayback();
            } else {
                sAudioController.close();
                sAudioController = new AudioPlayerPage(context);
            }
        }
        sAudioController.mBookUuid = uuid;
        // A null or empty url falls back to the configured detail URL for the uuid.
        if (!TextUtils.isEmpty(url)) {
            sAudioController.mDetailUrl = url;
        } else {
            sAudioController.mDetailUrl = AppConfig.getInstance().getDetailUrl(uuid);
        }
        // The floating dialog is hidden because the full page is being returned for display.
        if (sAbkDialog != null && sAbkDialog.isShowing()) {
            sAbkDialog.hide();
        }
        return sAudioController;
    }

    /**
     * Delegates to open by uuid, then remembers the book so initPlay can use it without a lookup.
     */
    public static AudioPlayerPage open(PageHost context, CloudChapterBook book) {
        sAudioController = open(context, book.getUuid(), null);
        sAudioController.mReadyToPlayBook = book;
        return sAudioController;
    }

    /**
     * Runs from the player's chapter-change callback. It resets position and progress to zero,
     * shows the new chapter's duration, and refreshes the navigation buttons and the purchase bar.
     * It needs a current book and an index inside its chapter list.
     */
    private void updateChapter(int chapterIndex) {
        updatePrevNextState();
        ChapterEntry chapter = this.mPlayer.getCurrentBook().getChapters().get(chapterIndex);
        this.mTitleView.setText(chapter.title);
        this.mCurrentPositionView.setText(TimeFormatter.format((Context) getContext(), 0L));
        this.mTotalLengthView.setText(TimeFormatter.format((Context) getContext(), chapter.duration));
        this.mSeekerView.setProgress(0);
        updatePurchaseBar(this.mPlayer.getCurrentBook());
    }

    public static AudioDialog showAudioDialog(Context context) {
        // Any showing dialog is hidden before the static reference is replaced by the new one.
        if (sAbkDialog != null && sAbkDialog.isShowing()) {
            sAbkDialog.hide();
        }
        sAbkDialog = new AudioDialog(context);
        return sAbkDialog;
    }

    /**
     * A pending book shows the add label at full opacity. A book already on the shelf shows the
     * on-shelf label at half opacity. Null does nothing.
     */
    private void updateBookshelfButton(BookItem book) {
        if (book != null) {
            if (book.isPending()) {
                this.mAddBookshelfView.setText(StringRes.audio__audio_player_view__add_bookshelf);
                this.mAddBookshelfView.setTextColor(Color.parseColor(Strings.lookup("")));
                this.mAddBookshelfView.setCompoundDrawablesWithIntrinsicBounds(0, DrawableIds.audio__audio_player_view__add_bookshelf, 0, 0);
                this.mAddBookshelfView.setAlpha(1.0f);
                return;
            }
            this.mAddBookshelfView.setText(StringRes.audio__audio_player_view__on_bookshelf);
            this.mAddBookshelfView.setTextColor(Color.parseColor(Strings.lookup("")));
            this.mAddBookshelfView.setCompoundDrawablesWithIntrinsicBounds(0, DrawableIds.audio__audio_player_view__on_bookshelf, 0, 0);
            this.mAddBookshelfView.setAlpha(0.5f);
        }
    }

    /**
     * Without a media session nothing happens. Metadata is pushed only after the cover bitmap
     * arrives, with a placeholder while it loads. The chapter comes from the clamped current
     * chapter index.
     */
    private void updateMediaSession() {
        if (this.mMediaSessionManager != null) {
            ChapterEntry chapter = this.mPlayer.getCurrentBook().getChapters().get(getCurrentChapterIndex(this.mPlayer.getCurrentBook()));
            final TrackInfo track = new TrackInfo();
            CloudChapterBook book = this.mPlayer.getCurrentBook();
            track.artist = book.getAuthor();
            track.album = book.getTitle();
            track.duration = this.mPlayer.getPosition();
            track.title = chapter.title;
            Glide.with(DkApp.get()).load(MediaPlaybackController.getInstance().getCurrentBook().getCoverUrl()).asBitmap().placeholder((int) DrawableIds.audio__audio_background__placeholder).into(new SimpleTarget<Bitmap>() {
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    track.artwork = bitmap; AudioPlayerPage.this.mMediaSessionManager.updateMetadata(track);
                }
            });
        }
    }

    final Drawable createHeaderBackground() {
        return new HeaderBackgroundDrawable(this);
    }

    /**
     * Runs only while active. If the timer end is not in the future, the default label shows and
     * no tick is posted. Otherwise the remaining milliseconds are formatted and a TimerTick is
     * posted one second later.
     */
    final void updateTimerText() {
        if (isActive()) {
            if (this.mPlayer.getSleepTimerEnd() <= System.currentTimeMillis()) {
                this.mTimerDesView.setText(StringRes.audio__audio_player_view__timer);
                return;
            }
            this.mTimerDesView.setText(this.minuteFormat.format(new Date(this.mPlayer.getSleepTimerEnd() - System.currentTimeMillis())));
            UiThread.postDelayed(new TimerTick(this), 1000);
        }
    }

    /**
     * PREPARING shows the loading view and starts a linear animation from 0 to 360 on the property
     * named by the looked-up string, repeating without end. Any other state hides that view if it
     * is visible. The button shows the pause icon only for PLAYING and the play icon for every
     * other state.
     */
    private void updatePlayState(PlayState playState) {
        if (playState == PlayState.PREPARING) {
            this.mPlayBgView.setVisibility(0);
            PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(Strings.lookup(""), new float[]{0.0f, 360.0f});
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this.mPlayBgView, new PropertyValuesHolder[]{pvh}).setDuration(3000);
            objectAnimator.setDuration(2000);
            objectAnimator.setInterpolator(new LinearInterpolator());
            objectAnimator.setRepeatCount(-1);
            objectAnimator.start();
        } else if (this.mPlayBgView.getVisibility() == 0) {
            this.mPlayBgView.setVisibility(4);
            this.mPlayBgView.clearAnimation();
        }
        if (playState == PlayState.PLAYING) {
            this.mPlayImgView.setImageResource(DrawableIds.audio__audio_player_view__audio_pause);
            this.mPlayImgView.setContentDescription(getString(StringRes.audio__abk_view_pause));
            return;
        }
        this.mPlayImgView.setImageResource(DrawableIds.audio__audio_player_view__audio_play);
        this.mPlayImgView.setContentDescription(getString(StringRes.audio__abk_view_play));
    }

    /**
     * The position text is clamped to the range 0 to duration: a position of 5200 with a duration
     * of 5000 shows 5000, and a negative position shows 0.
     */
    private void updateProgress(int progressInPermillage) {
        this.mSeekerView.setProgress(progressInPermillage);
        this.mCurrentPositionView.setText(TimeFormatter.format((Context) getContext(), (long) Math.max(0, Math.min(this.mPlayer.getPosition(), this.mPlayer.getDuration()))));
        this.mTotalLengthView.setText(TimeFormatter.format((Context) getContext(), (long) this.mPlayer.getDuration()));
    }

    /**
     * The header is filled before the session opens, so book info shows while BookOpenCallback
     * waits. Null does nothing.
     */
    final void openBook(CloudChapterBook book) {
        if (book != null) {
            updateHeader(book);
            book.openSession(new BookOpenCallback(this, book), getContext());
        }
    }

    private void showTimerDialog() {
        new TimerDialog(getContext()).show();
    }

    final Drawable createPlayerBackground() {
        return new PlayerBackgroundDrawable(this);
    }

    /**
     * Answers the status bar query only while active, leaving the event untouched otherwise.
     */
    public void chooseStatusBarStyle(AutoPayEvent event) {
        if (isActive()) {
            event.set(Boolean.valueOf(this.mLightStatusBar));
        }
    }

    /**
     * Full teardown, used when the shared page is replaced. It stops and flushes playback, clears
     * the listener, releases the media session, closes the player and destroys the web view.
     */
    public void close() {
        this.mAbkPlayerCallback = null;
        stopPlayback();
        unbindPlayer();
        releaseMediaSession();
        this.mPlayer.close();
        this.mWebView.destroy();
    }

    protected void initContentView() {
        setContentView(LayoutIds.audio__audio_player_view);
    }

    /**
     * Has three paths. If the player holds no book or a different one, the book comes from
     * mReadyToPlayBook when its uuid matches, else from PageRange, else from a fetch. A fetched
     * detail is added to PageRange and prepared; a failed fetch shows a toast and detaches. If the
     * player is already playing or paused on this book, it resumes or refreshes the UI and scrolls
     * to the top. Otherwise the held book is prepared again. Every path ends by loading the detail
     * page when the web view shows another URL.
     */
    public void initPlay() {
        CloudChapterBook book = this.mPlayer.getCurrentBook();
        if (book == null || !book.getUuid().equals(this.mBookUuid)) {
            if (this.mReadyToPlayBook == null || !this.mReadyToPlayBook.getUuid().equals(this.mBookUuid)) {
                BookItem abk = PageRange.getInstance().findBook(this.mBookUuid);
                if (abk instanceof CloudChapterBook) {
                    CloudChapterBook chapterBook = (CloudChapterBook) abk;
                    prepareBook(chapterBook);
                    loadDetail(chapterBook);
                } else {
                    // Shows figures of 0 chapters and 0 listeners until the fetched detail fills
                    // the header.
                    this.mSerialStatusView.setText(String.format(getString(StringRes.audio__audio_player_view__serial_status_complete), new Object[]{Integer.valueOf(0)}));
                    this.mListenerView.setText(String.format(getString(StringRes.audio__audio_player_view__listener), new Object[]{0}));
                    new FictionService().fetchFictionDetail(this.mBookUuid, false, false, new FictionService.BookDetailListener() {
                        public void onFetchBookDetailOk(BookDetailResponse response) {
                            AudioPlayerPage.this.mAudioDetail = (AudioDetail) response;
                            CloudChapterBook book = (CloudChapterBook) PageRange.getInstance().addBook(AudioPlayerPage.this.mAudioDetail);
                            AudioPlayerPage.this.prepareBook(book);
                        }

                        public void onFetchBookDetailError(String message) {
                            ToastUtil.makeText(AudioPlayerPage.this.getContext(), (int) StringRes.get_book_detail_fail, 0).show();
                            AudioPlayerPage.this.requestDetach();
                        }
                    });
                }
            } else {
                prepareBook(this.mReadyToPlayBook);
                loadDetail(this.mReadyToPlayBook);
            }
        } else if (this.mPlayer.isPlaying() || this.mPlayer.isPaused()) {
            if (this.mPlayer.isPaused()) {
                resumePlayer();
            } else {
                updatePlayState(PlayState.PLAYING);
            }
            updateHeader(book);
            PageRange.getInstance().save(book);
            this.mContentView.scrollTo(0, 0);
        } else {
            prepareBook(book);
            loadDetail(book);
        }
        if (!getCurrentUrl().equals(this.mDetailUrl)) {
            loadDetailPage(this.mDetailUrl);
        }
    }

    /**
     * Activation invalidates this book's registry entry. Timer and speed text refresh on every
     * call, though the timer text changes only while active. VIP exposure logging is best-effort,
     * and any Throwable it raises is ignored.
     */
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            BookRegistry.getInstance().invalidate(this.mBookUuid);
        }
        updateTimerText();
        updateSpeedText();
        if (this.mVipView.getVisibility() == 0) {
            try {
                AutoLogger.getInstance().logView(this.mVipView);
            } catch (Throwable th) {
            }
        }
    }

    /**
     * The listener and the media session are each created only when missing, so repeated attaches
     * reuse them. The listener is registered before initPlay runs, so the state changes that call
     * causes reach the page.
     */
    protected void onAttachToStub() {
        super.onAttachToStub();
        if (this.mAbkPlayerCallback == null) {
            this.mAbkPlayerCallback = new PlaybackListener() {
                // Chapter changes update the page only through the shared instance, and only while
                // it is attached.
                public void onChapterChanged(int chapterIndex) {
                    if (AudioPlayerPage.sAudioController != null && AudioPlayerPage.sAudioController.isAttached()) {
                        AudioPlayerPage.sAudioController.updateChapter(chapterIndex);
                    }
                }

                // The floating dialog is hidden first. If the page is attached, the media session
                // is refreshed and exactly one outcome follows: a no-network toast, a
                // resource-error toast, or the purchase options for the request's chapter.
                public void onQueueEnd(PlaybackQueue request) {
                    Logger.getInstance().log(LogLevel.ERROR, Strings.lookup(""), Strings.lookup(""));
                    if (AudioPlayerPage.sAbkDialog != null && AudioPlayerPage.sAbkDialog.isShowing()) {
                        AudioPlayerPage.sAbkDialog.hide();
                    }
                    if (AudioPlayerPage.sAudioController != null && AudioPlayerPage.sAudioController.isAttached()) {
                        AudioPlayerPage.this.updateMediaSession();
                        if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
                            ToastUtil.makeText(AudioPlayerPage.this.getContext(), (int) StringRes.report_no_network_error, 0).show();
                        } else if (request.hasError()) {
                            ToastUtil.makeText(AudioPlayerPage.this.getContext(), (int) StringRes.abk__get_book_resource_uri__fail, 0).show();
                        } else {
                            AudioPlayerPage.sAudioController.showChapterOptions(request.book, request.index);
                        }
                    }
                }

                // Asks for confirmation before continuing. Only the positive button runs next, and
                // each of the three outcomes logs its own analytics event.
                public void onConfirmRequired(Runnable next) {
                    ActionDialog actionDialog = new ActionDialog(DkApp.get().getTopActivity());
                    actionDialog.setMessage(StringRes.audio__audio_player_view__listen_prompt);
                    actionDialog.setPositiveButton(StringRes.general__shared__continue);
                    actionDialog.setNegativeButton(StringRes.general__shared__cancel);
                    actionDialog.setCancelOnTouchOutside(true);
                    actionDialog.show(new DialogListener() {
                        public void onOk(android.app.Dialog dialog) {
                            Analytics.getInstance().logEvent(Strings.lookup(""), Strings.decodeKey(""));
                            if (next != null) {
                                next.run();
                            }
                        }

                        public void onNo(android.app.Dialog dialog) {
                            Analytics.getInstance().logEvent(Strings.lookup(""), Strings.decodeKey(""));
                        }

                        public void onCancel(android.app.Dialog dialog) {
                            Analytics.getInstance().logEvent(Strings.lookup(""), Strings.decodeKey(""));
                        }
                    });
                }

                // The media session state is updated first, whatever the attach state. Then, while
                // the page is not attached, the floating dialog follows playback. With no dialog
                // showing, one is opened on PLAYING through the top activity's navigator. A
                // showing dialog resumes or pauses its animation, stays up for PREPARING and
                // PREPARED, and hides for every other state. While the page is attached, its
                // button and chapter menu refresh instead.
                public void onStateChanged(PlayState state) {
                    if (state == PlayState.PREPARED) {
                        AudioPlayerPage.this.updateMediaSession();
                    } else if (state == PlayState.PLAYING) {
                        if (AudioPlayerPage.this.mMediaSessionManager != null) {
                            AudioPlayerPage.this.mMediaSessionManager.setPlaybackState(3);
                            AudioPlayerPage.this.mMediaSessionManager.setActive(true);
                        }
                    } else if (state == PlayState.PAUSE || state == PlayState.COMPLETE) {
                        if (AudioPlayerPage.this.mMediaSessionManager != null) {
                            AudioPlayerPage.this.mMediaSessionManager.setPlaybackState(2);
                        }
                    } else if (state == PlayState.IDLE && AudioPlayerPage.this.mMediaSessionManager != null) {
                        AudioPlayerPage.this.mMediaSessionManager.setActive(false);
                    }
                    if (AudioPlayerPage.sAudioController == null || !AudioPlayerPage.sAudioController.isAttached()) {
                        if (AudioPlayerPage.sAbkDialog == null || !AudioPlayerPage.sAbkDialog.isShowing()) {
                            Activity current = DkApp.get().getTopActivity();
                            if (current != null) {
                                ReaderFeature pageNavigator = (ReaderFeature) FeatureHost.of(current).queryFeature(ReaderFeature.class);
                                if (pageNavigator == null) {
                                    return;
                                }
                                if (state == PlayState.PLAYING) {
                                    pageNavigator.showAudioDialog();
                                }
                            }
                        } else if (state == PlayState.PLAYING) {
                            AudioPlayerPage.sAbkDialog.resumeAnimation();
                        } else if (state == PlayState.PAUSE) {
                            AudioPlayerPage.sAbkDialog.pauseAnimation();
                        } else if (state != PlayState.PREPARING && state != PlayState.PREPARED) {
                            AudioPlayerPage.sAbkDialog.hide();
                        }
                    } else {
                        AudioPlayerPage.sAudioController.updatePlayState(state);
                        if (AudioPlayerPage.sAudioController.mAbkMenu != null) {
                            AudioPlayerPage.sAudioController.mAbkMenu.reloadChapters();
                        }
                        // The continue toast appears only once per time the flag is set.
                        if (state == PlayState.PLAYING && AudioPlayerPage.this.mIsReadingPositionChanged) {
                            AudioPlayerPage.this.mIsReadingPositionChanged = false;
                            ToastUtil.makeText(AudioPlayerPage.this.getContext(), (int) StringRes.audio__audio_player_view__continue, 0).show();
                        }
                    }
                }

                // Errors only hide the floating dialog; the page's own views are not changed here.
                public void onError(PlayerError error) {
                    if (AudioPlayerPage.sAbkDialog != null && AudioPlayerPage.sAbkDialog.isShowing()) {
                        AudioPlayerPage.sAbkDialog.hide();
                    }
                }

                public void onPlayProgress(int progressInPermillage) {
                    if (AudioPlayerPage.sAudioController != null && AudioPlayerPage.sAudioController.isAttached()) {
                        AudioPlayerPage.sAudioController.updateProgress(progressInPermillage);
                    }
                }

                // The download percent feeds the seek bar's secondary progress, which the
                // background drawable paints as the buffered bar.
                public void onDownloadProgress(int percent) {
                    if (AudioPlayerPage.sAudioController != null && AudioPlayerPage.sAudioController.isAttached()) {
                        AudioPlayerPage.sAudioController.mSeekerView.setSecondaryProgress(percent);
                    }
                }
            };
            this.mPlayer.setListener(this.mAbkPlayerCallback);
        }
        if (this.mMediaSessionManager == null) {
            this.mMediaSessionManager = new MediaSessionController(getContext());
            // Media-session controls mirror the on-screen buttons: play resumes a paused player
            // and otherwise goes through initPlay.
            this.mMediaSessionManager.setListener(new MediaControlListener() {
                public void play() {
                    if (AudioPlayerPage.this.mPlayer.isPaused()) {
                        AudioPlayerPage.this.resumePlayer();
                    } else {
                        AudioPlayerPage.this.initPlay();
                    }
                }

                public void pause() {
                    AudioPlayerPage.this.mPlayer.pause();
                }

                public void skipToPrevious() {
                    AudioPlayerPage.this.mPlayer.playPrevious();
                }

                public void skipToNext() {
                    AudioPlayerPage.this.mPlayer.playNext();
                }
            });
        }
        // initPlay runs on every attach, after the listener and the session exist.
        initPlay();
        PlaybackNotificationService.PlaybackBinder binder = this.mPlayer.getBinder();
        if (binder != null) {
            binder.markPlaying();
        }
        // The book registry listener added here is removed in onDetachFromStub.
        BookRegistry.getInstance().addListener(this);
        getContext().queryFeature(ReaderFeature.class).addSystemUiConditioner(this);
    }

    /**
     * Consumes every back press. The first press flushes progress when a book is loaded and asks
     * to detach. mQuit makes later presses do nothing until detach.
     */
    protected boolean onBack() {
        if (this.mQuit) {
            return true;
        }
        this.mQuit = true;
        CloudChapterBook book = this.mPlayer.getCurrentBook();
        if (book != null) {
            this.mPlayer.flushProgress();
        }
        requestDetach();
        return true;
    }

    public void onCloudFictionsChanged() {
        // While a purchase page is attached, a change in the cloud books closes it and plays that
        // page's book from its chapter.
        if (this.mAbkPurchaseController != null && this.mAbkPurchaseController.isAttached()) {
            this.mAbkPurchaseController.requestDetach();
            this.mPlayer.play(new PlaybackQueue.PlaybackQueueBuilder().setBook(this.mAbkPurchaseController.getBook()).setIndex(this.mAbkPurchaseController.getChapterIndex()).build());
        }
    }

    public void onCloudFictionsAdded(List<PageRef> list) {
    }

    public void onCloudFictionsHided(String[] ids) {
    }

    /**
     * Resets the current book's update count and saves it. If the player is still playing,
     * progress is flushed and the floating dialog takes over, keeping the listener and the session
     * alive. Otherwise playback stops, everything is unbound, and a book still pending for the
     * shelf has its pending state cancelled.
     */
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        this.mQuit = false;
        BookRegistry.getInstance().removeListener(this);
        PlaybackNotificationService.PlaybackBinder binder = this.mPlayer.getBinder();
        if (binder != null) {
            binder.markStopped();
        }
        CloudChapterBook curBook = this.mPlayer.getCurrentBook();
        if (curBook != null) {
            curBook.resetUpdateCount();
            curBook.save();
        }
        if (this.mPlayer.isPlaying()) {
            this.mPlayer.flushProgress();
            getContext().queryFeature(ReaderFeature.class).showAudioDialog();
            return;
        }
        stopPlayback();
        unbindPlayer();
        releaseMediaSession();
        if (curBook != null && curBook.isPending()) {
            curBook.cancelPending();
        }
    }

    protected void onPageFinished(String url) {
        super.onPageFinished(url);
        // Once the intermediate page has loaded, continue with the pending URL.
        if (!TextUtils.isEmpty(this.mReloadUrl) && TextUtils.equals(url, Strings.lookup(""))) {
            loadUrl(this.mReloadUrl);
            this.mReloadUrl = null;
        }
        this.mWebView.setPullDownRefreshEnabled(false);
        // The web area is hidden when the loaded page reports an error and shown otherwise.
        if (checkPageError()) {
            this.mWebRootView.setVisibility(8);
        } else {
            this.mWebRootView.setVisibility(0);
        }
    }

    protected void webPageError(boolean hasNetwork) {
    }

    /**
     * Sizes the web area to the reported content height plus 10, converted from dp: a reported 300
     * becomes dp(310). A zero or negative height hides it. Layout params are reassigned only when
     * the value changes.
     */
    public void onPageHeightChange(int newHeight) {
        if (newHeight <= 0) {
            this.mWebRootView.setVisibility(8);
            return;
        }
        this.mWebRootView.setVisibility(0);
        ViewGroup.LayoutParams lp = this.mWebRootView.getLayoutParams();
        int newHeight2 = DisplayUtils.dp((Context) getContext(), 10.0f + ((float) newHeight));
        if (lp.height != newHeight2) {
            lp.height = newHeight2;
            this.mWebRootView.setLayoutParams(lp);
        }
    }

    /**
     * Popup chapter list for a book. Tapping a row plays that chapter or toggles the current one.
     * The bottom button either opens purchase options or adds the book to the shelf and opens its
     * store page.
     */
    private class ChapterMenu extends BasePage {
        private final ChapterMenuAdapter adapter;

        public ChapterMenu(PageHost context, final CloudChapterBook book) {
            super(context);
            final boolean entire;
            View contentView = LayoutInflater.from(getContext()).inflate(LayoutIds.audio__audio_menu_view, (ViewGroup) null);
            int dp = DisplayUtils.dp(getContext(), 6.0f);
            int color = getContext().getResources().getColor(ColorRes.general__shared__ffffff);
            // entire follows the same rule as the purchase bar: auth device count 1 or 3, and not
            // entirely paid.
            if (!(book.getAuthDeviceCount() == 1 || book.getAuthDeviceCount() == 3) || book.isEntirePaid()) {
                entire = false;
            } else {
                entire = true;
            }
            contentView.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(color), (float) dp));
            setContentView(contentView);
            ((TextView) contentView.findViewById(IdRes.audio__audio_menu_view__chapter_count)).setText(String.format(getString(StringRes.audio__audio_menu_view__chapter_count), new Object[]{Integer.valueOf(book.getChapterCount())}));
            contentView.findViewById(IdRes.audio__audio_menu_view__download).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ChapterEntry chapter;
                    int index;
                    // In entire mode the menu closes, and the first chapter with a non-zero
                    // startTime whose purchase state is true gets its options shown. With no such
                    // chapter, nothing more happens. indexOf returns the first equal entry, so
                    // equal chapters map to the earlier index.
                    if (entire) {
                        ChapterMenu.this.requestBack();
                        Iterator<ChapterEntry> it = book.getChapters().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                index = -1;
                                break;
                            }
                            chapter = it.next();
                            index = book.getChapters().indexOf(chapter);
                            if (chapter.startTime != 0 && book.chapterPurchaseState(index).getOrDefault(false)) {
                                break;
                            }
                        }
                        if (index != -1) {
                            AudioPlayerPage.sAudioController.showChapterOptions(book, index);
                            return;
                        }
                        return;
                    }
                    // Otherwise the player's current book is added to the shelf, and once that
                    // succeeds its store page is pushed. Errors are ignored.
                    AudioPlayerPage.this.mPlayer.getCurrentBook().addToBookshelf(new BookOpener.BookCallback() {
                        public void onLoaded(BookItem book) {
                            AudioPlayerPage.this.updateBookshelfButton(book);
                            WebPage webPage = new WebPage(ChapterMenu.this.getContext());
                            webPage.loadUrl(AppConfig.getInstance().getBookUrl(book.getBookUuid()));
                            ChapterMenu.this.getContext().queryFeature(ReaderFeature.class).pushPageSmoothly(webPage, null);
                        }

                        public void onError(String error) {
                        }
                    });
                }
            });
            TextView buy = (TextView) contentView.findViewById(IdRes.audio__audio_menu_view__download_label);
            // The button keeps its layout label unless entire mode applies.
            if (entire) {
                buy.setText(StringRes.audio__audio_menu_view__download_entire);
            }
            final ItemListView list = (ItemListView) contentView.findViewById(IdRes.audio__audio_menu_view__chapter_list);
            list.setSeekEnabled(true);
            list.setRowSpacing(0);
            list.setRowDivider(new RowDivider(Color.parseColor(Strings.lookup(""))));
            list.setOverScrollMode(2);
            View close = contentView.findViewById(IdRes.audio__audio_menu_view__close);
            close.setBackgroundDrawable(new RoundedDrawable(getContext().getResources().getDrawable(DrawableIds.general__shared__dialog_button_background), (float) DisplayUtils.dp(getContext(), 8.0f), 12));
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ChapterMenu.this.requestBack();
                }
            });
            this.adapter = new ChapterMenuAdapter(AudioPlayerPage.this, book);
            list.setAdapter(this.adapter);
            this.adapter.reload();
            list.setOnItemClickListener(new ItemListView.OnItemClickListener() {
                public void onItemClick(app.core.ui.scroll.ScrollAdapterView list, View item, int position) {
                    // Tapping the current chapter toggles pause and play. Any other row starts a
                    // new queue at that position, which treats the row position as the chapter
                    // index.
                    if (AudioPlayerPage.this.mPlayer.getIndex() == position) {
                        if (AudioPlayerPage.this.mPlayer.isPlaying()) {
                            AudioPlayerPage.this.mPlayer.pause();
                        } else {
                            AudioPlayerPage.this.mPlayer.play();
                        }
                    } else {
                        AudioPlayerPage.this.mPlayer.play(new PlaybackQueue.PlaybackQueueBuilder().setBook(book).setIndex(position).build());
                    }
                }
            });
            // Once laid out, bring the current chapter into view.
            DisplayUtils.runAfterLayout(list, new Runnable() {
                public void run() {
                    // Skipped for an empty list. The first row's view is passed along with the
                    // clamped current chapter index.
                    if (list.getItemCount() != 0) {
                        list.scrollToCenter(AudioPlayerPage.this.getCurrentChapterIndex(book), list.getItemView(0), 17);
                    }
                }
            });
        }

        /**
         * The page calls this on every player state change while the menu is open.
         */
        public void reloadChapters() {
            this.adapter.notifyDataChanged();
        }

        protected void onDetachFromStub() {
            super.onDetachFromStub();
            // Clearing the reference stops later state changes from reloading a closed menu.
            AudioPlayerPage.this.mAbkMenu = null;
        }
    }

    /**
     * Sleep timer picker. Each option sets a duration and a type on the player, reset sets both to
     * -1, and dismissing refreshes the page's timer text.
     */
    private class TimerDialog extends PopupDialog {
        private final TextView timer15;
        private final TextView timer30;
        private final TextView timer45;
        private final TextView timer60;

        public TimerDialog(Context context) {
            super(context);
            ViewGroup contentView = (ViewGroup) getContentView();
            contentView.removeAllViews();
            View view = LayoutInflater.from(getContext()).inflate(LayoutIds.audio__audio_timer_view, (ViewGroup) null);
            int dp = DisplayUtils.dp(getContext(), 6.0f);
            int color = getContext().getResources().getColor(ColorRes.general__shared__ffffff);
            view.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(color), (float) dp));
            contentView.addView(view);
            this.timer15 = (TextView) view.findViewById(IdRes.audio__audio_player_view__timer_15);
            this.timer15.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 900000 ms is 15 minutes, with type 0. The other options give 30, 45 and 60
                    // minutes with types 1 to 3.
                    AudioPlayerPage.this.mPlayer.setSleepTimer(900000);
                    AudioPlayerPage.this.mPlayer.setTimerType(0);
                    TimerDialog.this.dismiss();
                }
            });
            this.timer30 = (TextView) view.findViewById(IdRes.audio__audio_player_view__timer_30);
            this.timer30.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AudioPlayerPage.this.mPlayer.setSleepTimer(1800000);
                    AudioPlayerPage.this.mPlayer.setTimerType(1);
                    TimerDialog.this.dismiss();
                }
            });
            this.timer45 = (TextView) view.findViewById(IdRes.audio__audio_player_view__timer_45);
            this.timer45.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AudioPlayerPage.this.mPlayer.setSleepTimer(2700000);
                    AudioPlayerPage.this.mPlayer.setTimerType(2);
                    TimerDialog.this.dismiss();
                }
            });
            this.timer60 = (TextView) view.findViewById(IdRes.audio__audio_player_view__timer_60);
            this.timer60.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AudioPlayerPage.this.mPlayer.setSleepTimer(3600000);
                    AudioPlayerPage.this.mPlayer.setTimerType(3);
                    TimerDialog.this.dismiss();
                }
            });
            view.findViewById(IdRes.audio__audio_player_view__timer_reset).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AudioPlayerPage.this.mPlayer.setSleepTimer(-1);
                    AudioPlayerPage.this.mPlayer.setTimerType(-1);
                    TimerDialog.this.dismiss();
                }
            });
            View close = view.findViewById(IdRes.audio__audio_player_view__timer_close);
            close.setBackgroundDrawable(new RoundedDrawable(getContext().getResources().getDrawable(DrawableIds.general__shared__dialog_button_background), (float) DisplayUtils.dp(getContext(), 8.0f), 12));
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TimerDialog.this.dismiss();
                }
            });
            setOnDismissListener(new AdEventSource.OnDismissListener() {
                public void onDismiss(AdEventSource pageHost) {
                    AudioPlayerPage.this.updateTimerText();
                }
            });
            // An expired timer sets the stored type back to -1, so no option is highlighted.
            int timerType = AudioPlayerPage.this.mPlayer.getTimerType();
            if (AudioPlayerPage.this.mPlayer.getSleepTimerEnd() <= System.currentTimeMillis()) {
                AudioPlayerPage.this.mPlayer.setTimerType(-1);
                timerType = -1;
            }
            highlight(timerType);
        }

        /**
         * Types 0 to 3 select the matching option; -1 or any other value selects none.
         */
        private void highlight(int type) {
            switch (type) {
                case 0:
                    this.timer15.setSelected(true);
                    return;
                case 1:
                    this.timer30.setSelected(true);
                    return;
                case 2:
                    this.timer45.setSelected(true);
                    return;
                case 3:
                    this.timer60.setSelected(true);
                    return;
                default:
                    return;
            }
        }
    }
}
