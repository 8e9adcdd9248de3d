/*
 * Shows the sign-in page: a row of day markers built from SignInData, an embedded task web page,
 * and a colored header band that shrinks as the page scrolls. Sign-in results from SignInManager
 * arrive through onPagesLoaded or onSignInResultDirect. These wait up to one second for the web
 * page to report an ad reward, then build a SignInResultPopup. Taps on day markers and popup
 * buttons call back into SignInManager to sign in or draw, or open the resign dialog, which leads
 * through a payment method choice to a redeem web page. Listeners are added in onActive and
 * onAttachToStub and removed in onDetachFromStub, and account changes rebuild the embedded page.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.DkApp;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.pdf.core.callback.ResultCallback;
import app.reader.common.util.UiThread;
import app.reader.core.lifecycle.AppState;
import framework.page.FeatureHost;
import framework.page.PageHost;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.core.ui.scroll.DisplayUtils;
import app.core.ui.scroll.ListView2;
import app.core.ui.scroll.ScrollContainer;
import app.login.core.Account2;
import app.login.core.AccountKind;
import app.login.core.AccountListener;
import app.login.core.AccountManager;
import app.login.core.AccountSnapshot;
import app.client.reader.domain.account.state.SignInData;
import app.cloud.books.PrivilegeCenter;
import app.cloud.books.RewardNotifier;
import app.api.book.AppConfig;
import app.api.book.PageItem;
import app.book.model.SignInManager;
import app.book.model.PageLoadCallback;
import app.books.reader.domain.stats.Tracker;
import app.view.autolog.AutoLogger;
import app.reader.core.util.Strings;
import app.reader.core.ui.ReaderFeature;
import app.ui.settings.BasePage;
import app.reader.ui.widget.PopupDialog;
import app.reader.ui.widget.TitleBar;
import app.store.search.WebPage;
import app.reader.res.AppResources;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

public class SignInStatusController extends BasePage implements AccountListener, PageLoadCallback,
        SignInManager.SignInStateListener
{

    private final ScrollContainer scrollView;
    private final View headerBackground;
    private final View infoLayout;
    private final LinearLayout signInArea;
    private final ViewGroup taskContainer;
    private SignInWebView signInWebView;
    /**
     * Signed flags per day, indexed from 0, while currentDay counts from 1, so today's flag is
     * signedDays[currentDay - 1].
     */
    private boolean[] signedDays;
    private int currentDay;
    private boolean lotteryAvailable;
    /**
     * Pixel height of the colored part of headerBackground; it starts at headerHeight and falls
     * toward 0 as the content scrolls up.
     */
    private int headerOffset;
    private int headerHeight;
    /**
     * Ad reward reported by the embedded page. It stays null until that report arrives, or until
     * the one-second wait in onPagesLoaded gives up and installs an empty placeholder.
     */
    private SignInRewardInfo rewardInfo = null;
    /**
     * A result display waiting for rewardInfo. Whichever comes first, the web event or the
     * timeout, runs it and clears it, so it runs once.
     */
    private Runnable pendingAction = null;
    private final AccountManager accountObserver = AccountManager.getInstance();
    final SignInManager signInManager = SignInManager.getInstance();
    private final ReaderFeature popupFeature;

    public SignInStatusController(PageHost pf)
    {
        super(pf, true);
        popupFeature = this.getContext().queryFeature(ReaderFeature.class);

        FrameLayout frameLayout = new FrameLayout(this.getContext());
        // Inflated with no parent, so its size comes from the match-parent params given to addView
        // below (-1 is MATCH_PARENT).
        scrollView = (ScrollContainer) LayoutInflater.from(this.getContext())
                .inflate(LayoutIds.bookshelf__sign_in_status_view, null);
        this.setContentView(frameLayout);
        frameLayout.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));

        TitleBar titleBar = (TitleBar) findViewById(IdRes.bookshelf__sign_in_status_view__header);
        titleBar.setBackgroundColor(Color.TRANSPARENT);
        titleBar.setTitleTextColor(Color.parseColor(Strings.decode("")));
        titleBar.setCenterTitle(StringRes.bookshelf__sign_in_status_view__title);

        infoLayout = findViewById(IdRes.bookshelf__sign_in_status_view__info_layout);
        signInArea = (LinearLayout) findViewById(IdRes.bookshelf__sign_in_status_view__sign_in_area);
        taskContainer = (ViewGroup) findViewById(IdRes.bookshelf__sign_in_status_view__task_container);

        // The task page is created before the day row is filled, so taskContainer already has a
        // child and a provisional height.
        reloadWebView();

        refreshSignInData();

        // The header band takes the theme's page-header top padding as its height and starts fully
        // colored.
        headerHeight = FeatureHost.from(this.getContext()).queryFeature(ReaderFeature.class).getTheme().getPageHeaderPaddingTop();
        headerOffset = headerHeight;
        // Colored band above a white area; the band shrinks as the page scrolls
        headerBackground = new View(this.getContext())
        {
            @Override
            protected void onDraw(Canvas canvas)
            {
                // The rect is borrowed from a shared pool and returned at the end of onDraw. The
                // colored part covers 0 to headerOffset, and white fills the rest down to the
                // measured height.
                android.graphics.Rect rect = (android.graphics.Rect) DisplayUtils.rectPool.obtain();
                rect.set(0, 0, this.getMeasuredWidth(), headerOffset);
                Paint paint = new Paint();
                paint.setColor(Color.parseColor(Strings.decode("")));
                canvas.drawRect(rect, paint);
                paint.setColor(0xFFFFFFFF);
                rect.top = headerOffset;
                rect.bottom = this.getMeasuredHeight();
                canvas.drawRect(rect, paint);

                DisplayUtils.rectPool.release(rect);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                // Height is forced to headerHeight whatever the parent asks; the width spec is
                // passed through unchanged.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
            }
        };
        frameLayout.addView(headerBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.headerHeight));

        scrollView.getScrollController().setScrollPositionListener(new ListView2.ScrollPositionListener()
        {
            @Override
            public void onViewScrollStateChanged(ListView2 listView2, ListView2.ScrollState scrollState,
                                             ListView2.ScrollState scrollState2)
            {
                // Only the second state argument is checked, so the web page hears about scrolling
                // once the list comes to rest in IDLE.
                if (scrollState2 == ListView2.ScrollState.IDLE)
                {
                    signInWebView.notifyScrollEnd();
                }
            }

            @Override
            public void onViewScrolled(ListView2 listView2, boolean changed)
            {
                // Nothing is computed until the band has been laid out, because a zero height
                // would make the offset meaningless.
                if (changed && headerBackground.getHeight() != 0)
                {
                    // Example: band 100 px, infoLayout 300 px. At viewport top 150, i = 0 and the
                    // offset is 100, fully colored. At top 250, i = 50 and the offset is 50. At
                    // top 400, i = 200 and the offset clamps to 0.
                    int i = Math.max(0, listView2.getViewportBounds().top + headerBackground.getHeight() -
                            infoLayout.getHeight());
                    int offset = Math.max(headerBackground.getHeight() - i, 0);
                    // Redraws only when the offset actually changes, which avoids an invalidate on
                    // every scroll step.
                    if (SignInStatusController.this.headerOffset != offset)
                    {
                        SignInStatusController.this.headerOffset = offset;
                        headerBackground.invalidate();
                    }
                }
            }
        });
    }

    /**
     * Removes the previous task page's view, deactivates it and unregisters it as a sub-controller
     * before building a new one, so repeated account events leave one page in taskContainer.
     */
    private void reloadWebView()
    {
        if (this.signInWebView != null)
        {
            this.taskContainer.removeView(this.signInWebView.getContentView());
            this.deactivate(this.signInWebView);
            this.removeSubController(this.signInWebView);
        }

        // Provisional height until the page reports its own: screen width minus 290 dp. For
        // example, 1080 px at density 3 gives 1080 - 870 = 210 px.
        this.setTaskContainerHeight(DisplayUtils.getScreenWidth(this.getContext()) - DisplayUtils.dpToPx(this.getContext(),
                145.0f) * 2);
        this.signInWebView = new SignInWebView(this.getContext());
        this.signInWebView.setHasTitle(false);
        this.addSubController(this.signInWebView);
        // Activated before loading, so its onActive resumes the WebView and onPageFinished sees
        // isActive() as true.
        this.activate(this.signInWebView);
        this.taskContainer.addView(this.signInWebView.getContentView());
        this.signInWebView.loadUrl(AppConfig.getInstance().getSignInUrl());
    }

    private class SignInWebView extends WebPage
    {
        public SignInWebView(PageHost pageHost)
        {
            super(pageHost);
            this.mWebView.setWebViewType(1);
        }

        @Override
        public void broadcastEvent(String eventName, String json)
        {
            // On the matching event, the JSON gives an int type, a nested reward object and an int
            // value inside it. Any parse failure is swallowed and leaves rewardInfo untouched.
            if (eventName.equals(Strings.decode("")))
            {
                try
                {
                    JSONObject jsonObject = new JSONObject(json);
                    final int type = jsonObject.getInt(Strings.decode(""));
                    final JSONObject rewardObj = jsonObject.getJSONObject(Strings.decode(""));
                    final int value = rewardObj.getInt(Strings.decode(""));
                    // rewardInfo and pendingAction are updated through UiThread, the same route
                    // the onPagesLoaded timeout uses to touch them.
                    UiThread.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The nested object's JSON text is stored as the url, which
                            // notifyCheckinAdClicked later sends back to the page unchanged.
                            SignInStatusController.this.rewardInfo = new
                                    SignInRewardInfo(SignInStatusController.this,rewardObj.toString(),
                                    type, value);
                            // If a result is already waiting, it is shown now with the real
                            // reward. Clearing pendingAction afterwards makes the pending timeout
                            // do nothing.
                            if (SignInStatusController.this.pendingAction != null)
                            {
                                SignInStatusController.this.pendingAction.run();
                            }

                            SignInStatusController.this.pendingAction = null;
                        }
                    });
                } catch (Throwable ignore)
                {
                }
            }
            // Forwarded on every path, including after a parse failure, so base WebPage handling
            // still sees the event.
            super.broadcastEvent(eventName, json);
        }

        /**
         * Reports the visible area in dp, measured from the task page rather than the whole scroll
         * view. Top and bottom are shifted up by infoLayout's height, and top is clamped at 0.
         * Example: viewport top 100 px with infoLayout 300 px gives top 0, and bottom 1900 px
         * gives 1600 px before conversion. On any exception it returns an empty JSON object.
         */
        protected String getWebViewViewportBounds()
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                Rect rect = (Rect) DisplayUtils.rectPool.obtain();
                rect.set(SignInStatusController.this.scrollView.getViewportBounds());
                jsonObject.put(Strings.decode(""), DisplayUtils.pxToDp(this.getContext(),
                        rect.left));
                jsonObject.put(Strings.decode(""), DisplayUtils.pxToDp(this.getContext(),
                        Math.max(0, rect.top - SignInStatusController.this.infoLayout.getHeight())));
                jsonObject.put(Strings.decode(""),DisplayUtils.pxToDp(this.getContext(),
                        rect.right));
                jsonObject.put(Strings.decode(""),
                        DisplayUtils.pxToDp(this.getContext(), rect.bottom - SignInStatusController.this.infoLayout.getHeight()));
                DisplayUtils.rectPool.release(rect);
                return jsonObject.toString();
            } catch (Throwable ex)
            {
                return new JSONObject().toString();
            }
        }

        /**
         * Sends the stored reward payload back to the page as the event body.
         */
        public void notifyCheckinAdClicked(String url)
        {
            this.broadcastEvent(Strings.decode(""), url);
        }

        @Override
        protected void onActive(boolean active)
        {
            super.onActive(active);
            if (active)
            {
                this.mWebView.onResume();
            }
        }

        @Override
        protected void onPageFinished(String url)
        {
            super.onPageFinished(url);
            this.mWebView.setPullDownRefreshEnabled(false);
            // An error page hides the whole task area instead of showing the failure.
            if (this.checkPageError())
            {
                SignInStatusController.this.taskContainer.setVisibility(View.GONE);
            }

            // Resumed again after loading, because activation may have happened before the page
            // finished.
            if (this.isActive())
            {
                this.mWebView.onResume();
            }
        }

        @Override
        public void onPageHeightChange(int height)
        {
            super.onPageHeightChange(height);
            // A non-positive reported height hides the area. Otherwise the dp height is converted
            // to px and applied.
            if (height <= 0)
            {
                SignInStatusController.this.taskContainer.setVisibility(View.GONE);
                return;
            }

            SignInStatusController.this.taskContainer.setVisibility(View.VISIBLE);
            SignInStatusController.this.setTaskContainerHeight(DisplayUtils.dpToPx(this.getContext(), height));
        }
    }

    /**
     * Skips setLayoutParams when the height is unchanged, so repeated equal reports trigger no new
     * layout pass.
     */
    private void setTaskContainerHeight(int height)
    {
        ViewGroup.LayoutParams layoutParams = taskContainer.getLayoutParams();
        if (layoutParams.height == height)
        {
            return;
        }
        layoutParams.height = height;
        taskContainer.setLayoutParams(layoutParams);
    }

    /**
     * Reads the three state fields from the SignInData singleton, then rebuilds the day row from
     * them.
     */
    private void refreshSignInData()
    {
        signedDays = SignInData.getInstance().getSignedDays();
        currentDay = SignInData.getInstance().getCurrentDay();
        lotteryAvailable = SignInData.getInstance().isLotteryAvailable();
        rebuildDayViews();
    }

    /**
     * Each day view gets default wrap-content params. Only the dash lines carry weight, and the
     * weight sum equals the day count. With 7 days, the 6 dashes share 6/7 of the leftover width
     * and 1/7 stays empty.
     */
    private void rebuildDayViews()
    {
        signInArea.removeAllViews();
        signInArea.setWeightSum(signedDays.length);
        for (int i = 0; i < signedDays.length; i++)
        {
            signInArea.addView(createDayView(i, signedDays[i], currentDay));
            if (i < signedDays.length - 1)
            {
                View dashLine = new View(getContext());
                dashLine.setBackgroundDrawable(getDrawable(DrawableIds.general__shared__dash_line_orange));
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(0, DisplayUtils.dpToPx(getContext(), 3));
                layoutParams.topMargin = DisplayUtils.dpToPx(getContext(), 15);
                layoutParams.weight = 1;
                // Dash lines use a software layer, since dashed strokes may not draw under
                // hardware acceleration.
                dashLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                signInArea.addView(dashLine, layoutParams);
            }
        }
    }

    /**
     * Chooses icon and tap action from the signed flag and how position (0-based) compares with
     * currentDay (1-based). Example with currentDay 3: an unsigned position 1 is a past day and
     * offers resign, an unsigned position 2 is today and signs in, and position 4 is a future day
     * that only logs.
     */
    private View createDayView(int position, boolean signed, int currentDay)
    {
        TextView textView = new TextView(getContext());
        textView.setTextSize(10.0f);
        textView.setGravity(Gravity.CENTER);
        textView.setCompoundDrawablePadding(DisplayUtils.dpToPx(getContext(), 4.0f));
        if (signed)
        {
            textView.setTextColor(Color.parseColor(Strings.decode("")));
        } else
        {
            textView.setTextColor(Color.parseColor(Strings.decode("")));
        }
        textView.setText(String.format(getString(StringRes.bookshelf__sign_in_view__daily_name), position + 1));
        // Future unsigned days show a waiting icon and only log a tap. Position 6 is excluded
        // here, so the last day keeps its lottery icon even in the future.
        if (!signed && currentDay < (position + 1) && position != 6)
        {
            textView.setCompoundDrawablesWithIntrinsicBounds(null,
                    getDrawable(DrawableIds.bookshelf__sign_in_status_view__wait_sign), null, null);
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                }
            });
            return textView;
        }
        if (signed)
        {
            // The last day, once signed, draws when a lottery is available. Otherwise it opens the
            // resign dialog if missed days can still be made up, and only then falls back to the
            // plain signed icon.
            if (position == 6 && this.lotteryAvailable)
            {
                textView.setCompoundDrawablesWithIntrinsicBounds(null,
                        getDrawable(DrawableIds.bookshelf__sign_in_status_view__lottery), null, null);
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SignInStatusController.this.signInManager.draw();
                        Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                    }
                });
            } else if (position == 6 && SignInManager.getInstance().getRedeemableCount(this.signedDays,
                    currentDay) > 0)
            {
                textView.setCompoundDrawablesWithIntrinsicBounds(null,
                        getDrawable(DrawableIds.bookshelf__sign_in_status_view__lottery), null, null);
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SignInStatusController.this.showResignDialog();
                        Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                    }
                });
            } else
            {
                textView.setCompoundDrawablesWithIntrinsicBounds(null,
                        getDrawable(DrawableIds.bookshelf__sign_in_status_view__signed), null, null);
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                    }
                });
            }
            return textView;
        }
        // An unsigned past day offers resign. Because of the earlier branches, this also covers
        // position 6 when currentDay is above 7.
        if (currentDay > (position + 1))
        {
            textView.setCompoundDrawablesWithIntrinsicBounds(null,
                    getDrawable(DrawableIds.bookshelf__sign_in_status_view__resign), null, null);
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInStatusController.this.showResignDialog();
                    Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                }
            });
            return textView;
        }
        // From here the day is unsigned and either today or, for position 6, a future day.
        // Position 6 always shows the lottery icon.
        if (position == 6)
        {
            textView.setCompoundDrawablesWithIntrinsicBounds(null,
                    getDrawable(DrawableIds.bookshelf__sign_in_status_view__lottery), null, null);
            // The last day tapped before it arrives only logs. On that day, it signs in and draws
            // in one step when nothing is missed, and only signs in when missed days remain.
            if (currentDay != (position + 1))
            {
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                    }
                });
            } else if (this.signInManager.getRedeemableCount(this.signedDays, currentDay) == 0)
            {
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SignInStatusController.this.signInManager.signInAndDraw();
                        Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                    }
                });
            } else
            {
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        SignInStatusController.this.signInManager.signIn();
                        Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
                    }
                });
            }
            return textView;
        }
        // Remaining case: today, not yet signed, not the last day, so a tap signs in.
        textView.setCompoundDrawablesWithIntrinsicBounds(null,
                getDrawable(DrawableIds.bookshelf__sign_in_status_view__need_sign_in), null, null);
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SignInStatusController.this.signInManager.signIn();
                Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
            }
        });
        return textView;
    }

    /**
     * A result popup with a title line, an optional row of reward labels, a hint line, and one
     * bottom area. That area shows either an OK button or an ad/prompt block. The close button and
     * the background tap both go back.
     */
    class SignInResultPopup extends framework.page.BasePage
    {
        private final TextView firstLine;
        private final LinearLayout secondLine;
        private final TextView thirdLine;
        private final TextView adButton;
        private final TextView adText;
        private final View adView;
        private final TextView okButton;

        public SignInResultPopup(PageHost pageHost)
        {
            super(pageHost);
            this.setContentView(LayoutInflater.from(this.getContext()).inflate(LayoutIds.bookshelf__sign_in_result_view
                    , null, false));
            this.firstLine = (TextView) findViewById(IdRes.bookshelf__sign_in_result_view__first_line);
            this.secondLine = (LinearLayout) findViewById(IdRes.bookshelf__sign_in_result_view__second_line);
            this.thirdLine = (TextView) findViewById(IdRes.bookshelf__sign_in_result_view__third_line);
            this.adButton = (TextView) findViewById(IdRes.bookshelf__sign_in_result_view__ad_button);
            this.adText = (TextView) findViewById(IdRes.bookshelf__sign_in_result_view__ad_text);
            this.adView = findViewById(IdRes.bookshelf__sign_in_result_view__ad);
            this.okButton = (TextView) findViewById(IdRes.bookshelf__sign_in_result_view__ok);
            this.findViewById(IdRes.bookshelf__sign_in_result_view__close).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInResultPopup.this.requestBack();
                }
            });
            this.findViewById(IdRes.bookshelf__sign_in_result_view__background).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    SignInResultPopup.this.requestBack();
                }
            });
        }

        public void setFirstLine(String text, int color)
        {
            this.firstLine.setText(text);
            this.firstLine.setTextColor(color);
        }

        /**
         * Shows the OK button and hides the ad block. showAdRedeem and showPromptLine do the
         * reverse, so whichever is called last decides what is visible.
         */
        public void setActionButton(String text, View.OnClickListener clickListener)
        {
            this.adView.setVisibility(View.GONE);
            this.okButton.setVisibility(View.VISIBLE);
            this.okButton.setText(text);
            this.okButton.setOnClickListener(clickListener);
        }

        /**
         * Makes no change when there is no usable offer. Kind 2 picks the download prefix and
         * anything else the video prefix.
         */
        public void showAdRedeem(final SignInRewardInfo rewardInfo)
        {
            if (rewardInfo == null || !rewardInfo.isAdAvailable())
            {
                return;
            }
            this.adView.setVisibility(View.VISIBLE);
            this.okButton.setVisibility(View.GONE);
            this.adButton.setVisibility(View.VISIBLE);
            AutoLogger.getInstance().logView(this.adButton);
            this.adButton.setText(StringRes.bookshelf__sign_in_status_view__ad_redeem);
            String string;
            if (rewardInfo.getType() == 2)
            {
                string = getString(StringRes.bookshelf__sign_in_status_view__ad_download);
            } else
            {
                string = getString(StringRes.bookshelf__sign_in_status_view__ad_video);
            }
            String valueText = String.valueOf(rewardInfo.getValue());
            this.adText.setTextSize(17.0f);
            // Three spans color prefix, amount and suffix separately. For example, a 5-character
            // prefix and value "30" give the ranges 0–5, 5–7 and 7 to the end.
            SpannableStringBuilder spannableStringBuilder =
                    new SpannableStringBuilder(string + valueText + getString(StringRes.bookshelf__sign_in_status_view__ad_value));
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(Strings.decode(""))),
                    0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(Strings.decode(""))),
                    string.length(), string.length() + valueText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.parseColor(Strings.decode(""))),
                    string.length() + valueText.length(), spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.adText.setText(spannableStringBuilder);
            this.adButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Marks the offer claimed after sending it to the page, so later results
                    // sharing this rewardInfo no longer offer it.
                    SignInStatusController.this.signInWebView.notifyCheckinAdClicked(rewardInfo.getUrl());
                    rewardInfo.setClaimed(true);
                    SignInResultPopup.this.requestDetach();
                }
            });
        }

        /**
         * Empty text adds nothing. Each other call appends one label to secondLine and makes that
         * row visible.
         */
        public void addRewardLine(String line, int textColor)
        {
            if (TextUtils.isEmpty(line))
            {
                return;
            }
            this.secondLine.setVisibility(View.VISIBLE);
            TextView textView = new TextView(this.getContext());
            textView.setTextSize(12.0f);
            textView.setIncludeFontPadding(false);
            textView.setPadding(DisplayUtils.dpToPx(this.getContext(), 6.0f), 0, DisplayUtils.dpToPx(this.getContext(),
                    6.0f), 0);
            textView.setText(line);
            textView.setTextColor(textColor);
            this.secondLine.addView(textView);
        }

        public void setThirdLine(String text, int color)
        {
            this.thirdLine.setTextColor(color);
            this.thirdLine.setText(text);
        }

        /**
         * Reuses the ad block for large plain text with no button, replacing the OK button.
         */
        public void showPromptLine(String text, int color)
        {
            this.adView.setVisibility(View.VISIBLE);
            this.okButton.setVisibility(View.GONE);
            this.adText.setTextColor(color);
            this.adText.setText(text);
            this.adText.setTextSize(20.0f);
            this.adButton.setVisibility(View.GONE);
        }
    }

    /**
     * rewardInfo is not null here, because onPagesLoaded calls this only after the web event or
     * the timeout has set it.
     */
    private void showSignInResult(final boolean[] signedDays, final int currentDay, List<PageItem> listItem, boolean
            lotteryAvailable, boolean isBimonthlyReward, boolean isResigned)
    {
        boolean isAdAvailable = this.rewardInfo.isAdAvailable();
        SignInResultPopup signInResultPopup = new SignInResultPopup(this.getContext());
        int titleColor = Color.parseColor(Strings.decode(""));
        int color2 = Color.parseColor(Strings.decode(""));
        StringBuilder stringBuilder = new StringBuilder();
        HashMap<String, Integer> hashMap = new HashMap<>();
        // Totals reward values by name. Example: (coin,"10"), (coin,"5"), (card,"1") becomes coin
        // 15, card 1. A value that is not an integer throws NumberFormatException. These totals
        // are used only for the bimonthly title.
        if (listItem != null)
        {
            for (int i = 0; i < listItem.size(); i++)
            {
                PageItem listItem2 = listItem.get(i);
                String name = listItem2.name();
                int j = Integer.parseInt(listItem2.value());
                if (hashMap.containsKey(name))
                {
                    hashMap.put(name, hashMap.get(name) + j);
                } else
                {
                    hashMap.put(name, j);
                }
            }
        }
        int redeemableCount = SignInManager.getInstance().getRedeemableCount(signedDays, currentDay);
        boolean hasMainAction = false;
        // Hint priority: bimonthly reward, then lottery available, then days to make up, then
        // today unsigned, then all done for today. hasMainAction marks the branches that set an
        // OK-style button.
        if (isBimonthlyReward)
        {
            signInResultPopup.setThirdLine(getString(StringRes.bookshelf__sign_in_status_view__hint_big_reward)
                    , color2);
        } else if (lotteryAvailable)
        {
            hasMainAction = true;
            signInResultPopup.setThirdLine(getString(StringRes.bookshelf__sign_in_status_view__hint_lottery)
                    , color2);
            signInResultPopup.setActionButton(getString(StringRes.bookshelf__sign_in_status_view__goto_lottery),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            signInResultPopup.requestBack();
                            signInManager.draw();
                        }
                    });
        } else if (redeemableCount > 0)
        {
            if (currentDay == 7)
            {
                // On day 7 with missed days and today still unsigned, the hint number is 7 - count
                // - 1. With 2 missed days it is 4, and the button signs in.
                if (!signedDays[currentDay - 1])
                {
                    hasMainAction = true;
                    signInResultPopup.setThirdLine(String.format(getString(StringRes.bookshelf__sign_in_status_view__hint_need_sign),
                            7 - redeemableCount - 1), color2);
                    signInResultPopup.setActionButton(getString(StringRes.bookshelf__sign_in_status_view__goto_sign),
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View view)
                                {
                                    signInResultPopup.requestBack();
                                    signInManager.signIn();
                                }
                            });
                } else
                {
                    // Example with 2 missed days on day 7: the format gets 5, 2 and 0.2. When the
                    // ad offer is usable, it replaces the action area.
                    signInResultPopup.setThirdLine(String.format(getString(StringRes.bookshelf__sign_in_status_view__hint_need_resign), 7 - redeemableCount, redeemableCount, 0.1f * redeemableCount), color2);
                    if (isAdAvailable)
                    {
                        signInResultPopup.showAdRedeem(this.rewardInfo);
                    }
                }
            } else
            {
                // Example on day 5 with 2 missed days: the format gets 3, 2 and 0.2.
                signInResultPopup.setThirdLine(String.format(getString(StringRes.bookshelf__sign_in_status_view__hint_resign), currentDay - redeemableCount, redeemableCount, 0.1f * redeemableCount), color2);
                if (isAdAvailable)
                {
                    signInResultPopup.showAdRedeem(this.rewardInfo);
                }
            }
        } else if (!signedDays[currentDay - 1])
        {
            hasMainAction = true;
            // Example: unsigned on day 3 shows 5. The same day once signed shows 4 in the final
            // branch below.
            signInResultPopup.setThirdLine(String.format(getString(StringRes.bookshelf__sign_in_status_view__hint), 7 - currentDay + 1), color2);
            if (currentDay != 7)
            {
                signInResultPopup.setActionButton(getString(StringRes.bookshelf__sign_in_status_view__goto_sign), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        signInResultPopup.requestBack();
                        signInManager.signIn();
                    }
                });
            } else
            {
                signInResultPopup.setActionButton(getString(StringRes.bookshelf__sign_in_status_view__goto_sign_and_lottery), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        signInResultPopup.requestBack();
                        signInManager.signInAndDraw();
                    }
                });
            }
        } else
        {
            signInResultPopup.setThirdLine(String.format(getString(StringRes.bookshelf__sign_in_status_view__hint), 7 - currentDay), color2);
            if (isAdAvailable)
            {
                signInResultPopup.showAdRedeem(this.rewardInfo);
            }
        }
        // The bimonthly path lists the merged totals in HashMap order, which is unspecified. The
        // normal path lists each item separately, in list order and with its raw value string.
        if (isBimonthlyReward)
        {
            signInResultPopup.setFirstLine(getString(StringRes.bookshelf__sign_in_status_view__lottery),
                    titleColor);
            for (String key : hashMap.keySet())
            {
                stringBuilder.append(String.format(getString(StringRes.bookshelf__sign_in_status_view__reward)
                        , hashMap.get(key), key));
                stringBuilder.append(Strings.decode(""));
            }
        } else
        {
            String string2 = isResigned ? getString(StringRes.bookshelf__sign_in_status_view__resign_succeed) :
                    getString(StringRes.bookshelf__sign_in_status_view__sign_in_succeed);
            if (listItem != null)
            {
                for (PageItem listItem2 : listItem)
                {
                    stringBuilder.append(String.format(getString(StringRes.bookshelf__sign_in_status_view__reward),
                            listItem2.value(), listItem2.name()));
                    stringBuilder.append(Strings.decode(""));
                }
            }
            signInResultPopup.setFirstLine(string2, titleColor);
        }
        // With no button and no ad offer, the rewards become the large prompt in the bottom area.
        // Otherwise they become a small labelled line above it.
        if (stringBuilder.length() > 0)
        {
            if (!isAdAvailable && !hasMainAction)
            {
                signInResultPopup.showPromptLine(stringBuilder.toString().trim(), Color.parseColor(Strings.decode("")));
            } else
            {
                signInResultPopup.addRewardLine(stringBuilder.toString().trim(), Color.parseColor(
                        Strings.decode("")));
            }
        }
        this.popupFeature.showPopup(signInResultPopup);
        // These assignments are followed by refreshSignInData, which reloads the same three fields
        // from SignInData and rebuilds the day row.
        this.signedDays = signedDays;
        this.currentDay = currentDay;
        this.lotteryAvailable = lotteryAvailable;
        this.refreshSignInData();
    }

    /**
     * The count shown in the dialog comes from the current fields, so the day row should be up to
     * date first.
     */
    public void showResignDialog()
    {
        new ResignDialog(this.getContext(), SignInManager.getInstance().getRedeemableCount(this
                .signedDays, this.currentDay)).show();
    }

    /**
     * Replaces PopupDialog's default content with the resign layout. Example: 3 days to make up
     * gives title 3, prompt figures 30 and 0.3, and a redeem popup for 30.
     */
    private class ResignDialog extends PopupDialog
    {
        public ResignDialog(Context context, final int redeemableCount)
        {
            super(context);
            View view = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__sign_in_result_view__resign,
                    null);
            ViewGroup contentView = (ViewGroup) this.getContentView();
            contentView.removeAllViews();
            contentView.addView(view);
            ((TextView) this.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__resign_title)).setText(String.format(SignInStatusController.this.getString(StringRes.bookshelf__sign_in_status_view__resign_title),
                    redeemableCount));
            TextView firstLine = (TextView) this.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__resign_prompt_first_line);
            TextView secondLine = (TextView) this.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__resign_prompt_second_line);
            firstLine.setText(String.format(SignInStatusController.this.getString(StringRes.bookshelf__sign_in_status_view__resign_prompt_first_line),
                    10 * redeemableCount, redeemableCount * 0.1f));
            secondLine.setText(StringRes.bookshelf__sign_in_status_view__resign_prompt_second_line);
            View payMethod = this.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__pay_method);
            this.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__resign_cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ResignDialog.this.dismiss();
                }
            });
            this.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__resign).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ResignDialog.this.dismiss();
                    SignInStatusController.this.showRedeemPopup(10 * redeemableCount);
                }
            });

            // Uses the stored payment method, or a default when none is stored, and binds it to
            // the selector row.
            String payMethodId = PrivilegeCenter.getInstance().get(Strings.decode(""));
            SignInStatusController.this.bindPayMethod(payMethod, TextUtils.isEmpty(payMethodId) ? Strings.decode("") :
                    payMethodId);
        }
    }

    /**
     * Every call shows the row and saves the method to PrivilegeCenter. A tap opens
     * PaymentMethodDialog, whose result calls this again to rebind and resave. An unrecognised
     * method leaves icon and name unchanged.
     */
    final void bindPayMethod(final View payMethodView, final String paymentMethod)
    {
        final ImageView icon = (ImageView) payMethodView.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__pay_method_icon);
        final TextView name = (TextView) payMethodView.findViewById(AppResources.IdRes.bookshelf__sign_in_result_view__pay_method_name);
        payMethodView.setVisibility(View.VISIBLE);
        PrivilegeCenter.getInstance().set(Strings.decode(""), paymentMethod, true);
        payMethodView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new PaymentMethodDialog(getContext(), paymentMethod, new ResultCallback()
                {
                    @Override
                    public void run(Object result)
                    {
                        // The dialog reports on every dismiss. Cancel reports the method it was
                        // opened with, so the rebind keeps the same choice.
                        bindPayMethod(payMethodView, (String) result);
                    }
                }).show();
            }
        });

        if (paymentMethod.equals(Strings.decode("")))
        {
            icon.setImageResource(DrawableIds.general__shared__norlatix);
            name.setText(getString(StringRes.general__shared__norlatix));
        } else if (paymentMethod.equals(Strings.decode("")))
        {
            icon.setImageResource(DrawableIds.general__shared__wxpay);
            name.setText(getString(StringRes.general__shared__wxpay));
        } else if (paymentMethod.equals(Strings.decode("")))
        {
            icon.setImageResource(DrawableIds.general__shared__alipay);
            name.setText(getString(StringRes.general__shared__alipay));
        }
    }

    /**
     * Each option sets selectedMethod and dismisses, while cancel only dismisses. onDismiss hands
     * selectedMethod to the callback in all cases.
     */
    class PaymentMethodDialog extends PopupDialog
    {
        private String selectedMethod;
        private ResultCallback callback;

        public PaymentMethodDialog(Context context, String paymentMethod, ResultCallback resultCallback)
        {
            super(context);
            View view = LayoutInflater.from(this.getContext()).inflate(AppResources.LayoutIds.general__choose_payment_method_dialog, null);
            ViewGroup contentView = (ViewGroup) this.getContentView();
            contentView.removeAllViews();
            contentView.addView(view);
            this.findViewById(AppResources.IdRes.general__choose_payment_method_dialog__norlatix).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PaymentMethodDialog.this.selectedMethod = Strings.decode("");
                    PaymentMethodDialog.this.dismiss();
                }
            });
            this.findViewById(AppResources.IdRes.general__choose_payment_method_dialog__alipay).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PaymentMethodDialog.this.selectedMethod = Strings.decode("");
                    PaymentMethodDialog.this.dismiss();
                }
            });
            this.findViewById(AppResources.IdRes.general__choose_payment_method_dialog__wxpay).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PaymentMethodDialog.this.selectedMethod = Strings.decode("");
                    PaymentMethodDialog.this.dismiss();
                }
            });
            this.findViewById(AppResources.IdRes.general__choose_payment_method_dialog__cancel).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PaymentMethodDialog.this.dismiss();
                }
            });
            // Preset to the current method, so a dismiss without choosing returns it unchanged.
            this.selectedMethod = paymentMethod;
            this.callback = resultCallback;
        }

        @Override
        protected void onDismiss()
        {
            super.onDismiss();
            if (this.callback != null)
            {
                this.callback.run(this.selectedMethod);
            }
        }
    }

    /**
     * Saves an account snapshot on SignInManager, then opens a redeem page for amount i. On the
     * page's completion event, it clears the pending flag, queues a refresh, and after 5 seconds
     * checks the flag again.
     */
    public void showRedeemPopup(int i)
    {
        SignInManager.getInstance().setAccountSnapshot(new AccountSnapshot(this.accountObserver.getAccount(AccountKind.class)));
        WebPage mWebPage1 = new WebPage(this.getContext())
        {
            @Override
            public void broadcastEvent(String eventName, String json)
            {
                if (eventName.equals(Strings.decode("")))
                {
                    UiThread.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""),
                                    Strings.decode(""));
                            SignInData.getInstance().setSignInPending(false);
                            // Posted rather than called, so the refresh runs after the current
                            // runnable has finished.
                            UiThread.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    SignInManager.getInstance().refresh();
                                }
                            });
                            UiThread.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Acts only if nothing has set the pending flag back to true
                                    // within 5 seconds. It then loads rewards and sets the flag
                                    // true, so the fallback runs once per event.
                                    if (!SignInData.getInstance().isSignInPending())
                                    {
                                        Logger.getInstance().log(LogLevel.EVENT, Strings.decode(""),
                                                Strings.decode(""));
                                        SignInManager.getInstance().loadRewards(null);
                                        // A resign notice goes through RewardNotifier only when
                                        // the app is not in the foreground.
                                        if (DkApp.get().getRunningState() != AppState.RunningState.FOREGROUND)
                                        {
                                            RewardNotifier.getInstance().notifyResign("");
                                        }
                                        SignInData.getInstance().setSignInPending(true);
                                    }
                                }
                            }, 5000);
                        }
                    });
                }
                super.broadcastEvent(eventName, json);
            }
        };
        mWebPage1.loadUrl(AppConfig.getInstance().getRedeemUrl(i));
        this.popupFeature.showPopup(mWebPage1);
    }

    /**
     * Without a reward yet, the result is parked in pendingAction and a 1000 ms timeout is posted.
     * A second call inside that window replaces the parked result, so only the latest one is
     * shown, and the extra timeout finds nothing to run.
     */
    @Override
    public void onPagesLoaded(boolean[] signedDays, int currentDay, List<PageItem> rewards,
                              boolean lotteryAvailable, boolean isBimonthlyReward, boolean isResigned)
    {
        if (this.rewardInfo == null)
        {
            // Wait up to a second for the ad reward info before showing the result
            this.pendingAction = new Runnable()
            {
                @Override
                public void run()
                {
                    showSignInResult(signedDays, currentDay, rewards, lotteryAvailable, isBimonthlyReward,
                            isResigned);
                }
            };
            UiThread.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // No web event came in time. An empty SignInRewardInfo is installed, so
                    // isAdAvailable is false and later results show at once without an ad offer.
                    if (SignInStatusController.this.pendingAction != null)
                    {
                        SignInStatusController.this.rewardInfo = new SignInRewardInfo(SignInStatusController.this);
                        SignInStatusController.this.pendingAction.run();
                        SignInStatusController.this.pendingAction = null;
                    }
                }
            }, 1000L);
        } else
        {
            this.showSignInResult(signedDays, currentDay, rewards, lotteryAvailable, isBimonthlyReward,
                    isResigned);
        }
    }

    @Override
    public void onSignInStateChanged(boolean signedIn)
    {
        this.refreshSignInData();
    }

    @Override
    public void onSignInResultDirect(boolean[] signedDays, int currentDay, List<PageItem> rewards,
                                     boolean lotteryAvailable, boolean isBimonthlyReward,
                                     boolean isResigned)
    {
        // Direct results take the same path, including the wait for reward info.
        onPagesLoaded(signedDays, currentDay, rewards, lotteryAvailable, isBimonthlyReward, isResigned);
    }

    @Override
    public void onAccountDetailChanged(Account2 account)
    {
        // Account changes rebuild the task page from scratch so it loads again for the current
        // account.
        reloadWebView();
    }

    @Override
    public void onAccountLoginedBottomHalf(Account2 account)
    {
        reloadWebView();
    }

    @Override
    public void onAccountLoginedTopHalf(Account2 account)
    {

    }

    @Override
    public void onAccountLogoff(Account2 account)
    {
        reloadWebView();
    }


    @Override
    protected void onActive(boolean active)
    {
        super.onActive(active);
        if (active)
        {
            // Loading and the two log events happen only on activation. Clearing the badge and
            // adding the sign-in listener run on every call, whether activating or not.
            SignInManager.getInstance().load();
            Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
            Tracker.getInstance().logEvent(Strings.decode(""), Strings.decode(""), Strings.decode(""));
        }
        RewardNotifier.getInstance().setBadgeCount(0);
        SignInManager.getInstance().addSignInListener(this);
    }

    @Override
    protected void onActivityConfigurationChanged(Configuration configuration)
    {
        super.onActivityConfigurationChanged(configuration);
        // The embedded page reloads after a configuration change so its content follows the new
        // layout.
        this.signInWebView.getWebView().reload();
    }

    @Override
    protected void onAttachToStub()
    {
        super.onAttachToStub();
        // Each attach re-reads state, scrolls to the top and recomputes header height from the
        // theme. It resets the band to fully colored and requests layout so onMeasure picks up the
        // new height.
        this.refreshSignInData();
        this.scrollView.scrollTo(0, 0);
        headerHeight = FeatureHost.from(this.getContext()).queryFeature(ReaderFeature.class).getTheme().getPageHeaderPaddingTop();
        this.headerOffset = headerHeight;
        this.headerBackground.requestLayout();
        AccountManager.getInstance().addListener(this);
    }

    @Override
    protected void onDetachFromStub()
    {
        super.onDetachFromStub();
        // Removes both listeners and pauses SignInManager, so callbacks stop reaching a detached
        // page.
        SignInManager.getInstance().removeSignInListener(this);
        SignInManager.getInstance().setPaused(true);
        AccountManager.getInstance().removeListener(this);
    }
}
