/*
 * Runs a first-run book recommendation page: a three-page ViewPager of recommended books, a row of
 * dots, a skip button, and a bottom button that shows only on the last page. The group string
 * passed in picks one of two pager adapters, and each adapter gets this view as its book click
 * listener. Each time the page becomes active, prepareBooks copies a raw archive to cache on a
 * worker thread, unpacks it into external files storage and parses the listed entries into
 * mDkStoreItems, then counts down mCountDownLatch. openSelectedBook waits on that latch before it
 * takes the entry at the current pager position, so a tap made before the first load ends blocks
 * until the worker is done. Skipping, pressing the bottom button or swiping on past the last page
 * all clear the guide flags and animate the view before it is detached.
 */
package app.reader.core.ui.personal.recommend;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.duokan.lib.archive.DkarchLib;
import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import app.ebook.common.storage.DownloadCallback;
import app.ebook.common.storage.DownloadStore;
import app.privacy.storage.io.FileUtils;
import framework.page.BasePage;
import framework.page.PageHost;
import app.reader.core.lifecycle.PayActivity;
import app.reader.core.thread.ThreadPool;
import app.reader.common.util.UiThread;
import app.reader.core.ui.ReaderFeature;
import app.privacy.ReaderUtils;
import app.reader.core.util.Strings;
import app.book.model.PageRange;
import app.view.autolog.AutoLogger;
import app.base.main.features.analytics.auto.records.RecordBuilder;
import app.api.book.AudioDetail;
import app.api.book.BookDetail;
import app.api.book.BookDetailResponse;
import app.reader.core.store.api.PageHit;
import app.reader.res.AppResources;

public class NewbieBooksRecommendView extends BasePage implements BasePagerAdapter.OnBookClickListener {
    public static final String GROUP_A = Strings.decode("");
    public static final String GROUP_B = Strings.decode("");

    private TextView mGotoBookStoreBtn;
    private RecyclerView mIndicator;
    /**
     * Index of the dot now drawn as selected. Only onPageSelected changes it, and only while the
     * dot row is visible.
     */
    private int mSelected = 0;
    /**
     * One flag per page. A page's entry becomes 1 once its first visit is logged, so pages 1 and 2
     * each log at most once for each instance of this view.
     */
    private int[] mPagePos = new int[PAGE_COUNT];
    private ViewGroup mTabButton;

    final ReaderFeature mReaderFeature;
    private static final int NEWBIE_BOOKS_RECOMMEND_VIEW_ANIMATION_DURATION = 500;

    private ViewPager mViewPager;

    /**
     * Set on the worker thread in prepareBooks and read on the UI thread after the latch opens.
     * Index i matches pager position i. It stays null when no type map could be loaded.
     */
    List<BookDetailResponse> mDkStoreItems;

    private static final int PAGE_COUNT = 3;

    /**
     * The count is 1, so only the first countDown opens the latch, and it never closes again.
     * Later awaits return at once, even while a later prepareBooks run is still working.
     */
    CountDownLatch mCountDownLatch = new CountDownLatch(1);

    /**
     * Blocks repeated taps while a book is being opened. It is set back to true only when a book
     * was opened, and it stays false after the failure branches, which detach the view.
     */
    private boolean mOpenBookEnable = true;
    private boolean mIsLastPage = false;
    private boolean mIsDragPage = false;
    private boolean mCanJumpPage = true; //最后一页可以跳转，跳转之后该值变成false
    /**
     * Counts consecutive scroll callbacks that arrive while dragging on the last page with no
     * pixel offset. Any other callback resets it to zero.
     */
    private int mCount = 0; // 在最后一页可以滑动的次数
    private String mGroup;


    /**
     * The view argument is the tab button container. The size of its first child sets where the
     * exit animation ends.
     */
    public NewbieBooksRecommendView(PageHost pageHost, int i, String group, View view) {
        super(pageHost, i);

        this.mGroup = group;
        mTabButton = (ViewGroup) view;
        mReaderFeature = pageHost.queryFeature(ReaderFeature.class);
        TextView skipText = (TextView) findViewById(AppResources.IdRes.surfing__newbie_books_recommend_view__skip);
        mViewPager = (ViewPager) findViewById(AppResources.IdRes.surfing__newbie_books_recommend_view__viewpager);
        mIndicator = (RecyclerView) findViewById(AppResources.IdRes.surfing__newbie_books_recommend_view__dot_list);
        mGotoBookStoreBtn = (TextView) findViewById(AppResources.IdRes.surfing__newbie_books_recommend_view__bottom_btn);

        // This parsed list feeds the pager adapters for display. The books that are actually
        // opened come from mDkStoreItems, which prepareBooks loads separately.
        String json = Strings.decodeText("");
        List<RecommendBook> recommendBookList = JSON.parseArray(json, RecommendBook.class);

        // A组和其他分组，界面不一样
        if (TextUtils.equals(group, Strings.decode(""))) {
            RecommendBookAdapter recomAdapter = new RecommendBookAdapter(getContext(), recommendBookList, this);
            recomAdapter.bindViewPager(mViewPager, PAGE_COUNT, PAGE_COUNT);
            mViewPager.setAdapter(recomAdapter);
        } else {
            NewbieBooksPagerAdapter adapter = new NewbieBooksPagerAdapter(getContext(), recommendBookList, this);
            adapter.bindViewPager(mViewPager, PAGE_COUNT, PAGE_COUNT);
            mViewPager.setAdapter(adapter);
        }

        // Three dots, one per page. The adapter binds dot 0 as selected, which matches mSelected =
        // 0.
        mIndicator.setAdapter(new DotIndicatorAdapter(getContext(), 3));
        LinearLayoutManager manger = new LinearLayoutManager(getContext());
        manger.setOrientation(LinearLayoutManager.HORIZONTAL);
        mIndicator.setLayoutManager(manger);


        // The group goes on the view as auto-log extra info, so click records from this button
        // carry it.
        skipText.setTag(AppResources.IdRes.tag_auto_log__extra_info, group);
        // Skip and the bottom button act the same way. requestDetach runs later, when the exit
        // animation ends.
        skipText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NewbieBooksRecommendView.this.disableNewbieGuide();
                NewbieBooksRecommendView.this.animateDismiss();
            }
        });


        mGotoBookStoreBtn.setTag(AppResources.IdRes.tag_auto_log__extra_info, group);
        mGotoBookStoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewbieBooksRecommendView.this.disableNewbieGuide();
                NewbieBooksRecommendView.this.animateDismiss();
            }
        });


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                // True only in the dragging state. Settling and idle both clear it.
                mIsDragPage = i == ViewPager.SCROLL_STATE_DRAGGING;
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                //在最后一页并且是从右往左滑动
                if (mIsLastPage && mIsDragPage && i1 == 0) {
                    mCount++;
                    if (mCanJumpPage && mCount >= 5) {
                        mCanJumpPage = false;
                        disableNewbieGuide();
                        animateDismiss();
                        AutoLogger.getInstance().submit(new RecordBuilder()
                                .withName(Strings.decode(""))
                                .withData(mGroup)
                                .build());
                    }
                } else {
                    mCount = 0;
                }
            }

            @Override
            public void onPageSelected(int position) {
                //记录图书索引变化情况
                if (position > 0) {
                    if (mPagePos[position] == 0) {
                        HashMap<String, String> param = new HashMap<>();
                        param.put(Strings.decode(""), mGroup);
                        AutoLogger.getInstance().logNamedMap(Strings.decode("") + String.valueOf(position), param);
                        mPagePos[position] = 1;
                    }
                }

                //新书推荐 底部状态
                if (position == PAGE_COUNT - 1) {
                    mGotoBookStoreBtn.setVisibility(View.VISIBLE);
                    mIndicator.setVisibility(View.GONE);
                } else {
                    mGotoBookStoreBtn.setVisibility(View.GONE);
                    mIndicator.setVisibility(View.VISIBLE);
                }

                //切换 指示点状态
                if (position != mSelected && position < PAGE_COUNT) {
                    if (mIndicator.getVisibility() == View.VISIBLE) {
                        ImageView selected = (ImageView) mIndicator.getChildAt(position);
                        selected.setImageResource(AppResources.DrawableIds.surfing__newbie_books_recommend_dot_item__selected);

                        if (mSelected >= 0 && mSelected < PAGE_COUNT) {
                            ImageView unselected = (ImageView) mIndicator.getChildAt(mSelected);
                            unselected.setImageResource(AppResources.DrawableIds.surfing__newbie_books_recommend_dot_item__unselected);
                        }

                        mSelected = position;
                    }
                }

                // This is set after the dot handling, and onPageScrolled reads it to detect swipes
                // past the end.
                mIsLastPage = (position == PAGE_COUNT - 1);
            }
        });

        // mSelected is reset so the state matches the dot that the adapter binds as selected.
        mViewPager.setCurrentItem(0);
        mSelected = 0;
    }


    /**
     * Animates four properties of pop together: two go from 1 to 0, and two go from 0 to xx and
     * from 0 to yy, over 500 ms. requestDetach is called only from onAnimationEnd, so the page
     * stays attached until the animation finishes.
     */
    private void animateViewOut(float xx, float yy, View pop) {
        PropertyValuesHolder alpha1 = PropertyValuesHolder.ofFloat(Strings.decode(""), 1.0f, 0.0f);
        PropertyValuesHolder alpha2 = PropertyValuesHolder.ofFloat(Strings.decode(""), 1.0f, 0.0f);

        PropertyValuesHolder trans1 = PropertyValuesHolder.ofFloat(Strings.decode(""), 0, xx);
        PropertyValuesHolder trans2 = PropertyValuesHolder.ofFloat(Strings.decode(""), 0, yy);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(pop, alpha1, alpha2, trans1, trans2);
        animator.setDuration((long) NEWBIE_BOOKS_RECOMMEND_VIEW_ANIMATION_DURATION);
        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationStart(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                NewbieBooksRecommendView.this.requestDetach();
            }
        });
        animator.start();
    }


    /**
     * Raw resource that prepareBooks copies to the cache file before unpacking it.
     */
    final int getRecommendBooksId() {
        return AppResources.BookListIds.recommend_books;
    }

    /**
     * Detaches through a posted UI-thread task. openSelectedBook's failure branches call this
     * after showing their toast.
     */
    final void postDetach() {
        UiThread.post(new Runnable() {
            public void run() {
                NewbieBooksRecommendView.this.requestDetach();
            }
        });
    }

    /**
     * Sets both environment flags so the newbie guide is not offered again.
     */
    final void disableNewbieGuide() {
        ReaderEnv.get().setShouldShowNewBieGuide(false);
        ReaderEnv.get().setSkipNewbieGuide(true);
    }

    /**
     * Runs on the calling thread and blocks there until prepareBooks has counted down the latch.
     * An interrupt during the wait is ignored, and the method goes on. The runtime type of the
     * item picks which buildRequest overload is called. If no item exists at the current index,
     * the code asks for storage access when storage is not writable, and otherwise detaches with a
     * load-failure toast.
     */
    final void openSelectedBook(ReaderFeature readerFeature) {
        try {
            mCountDownLatch.await();
        } catch (Throwable e) {
        }
        int index = mViewPager.getCurrentItem();
        if (mDkStoreItems != null && mDkStoreItems.size() > index) {
            BookDetailResponse item = mDkStoreItems.get(index);
            readerFeature.openBook(item instanceof BookDetail
                    ? PageRange.getInstance().buildRequest((BookDetail) item)
                    : PageRange.getInstance().buildRequest((AudioDetail) item), null, null);
            mOpenBookEnable = true;
        } else if (!DownloadStore.getInstance().isWritable()) {
            DownloadStore.getInstance().ensureWritable((PayActivity) getActivity(), new DownloadCallback() {
                public void onSuccess() {
                    // Reloads with z true. prepareBooks then calls back into this method from its
                    // posted task, which runs after mDkStoreItems has been reassigned.
                    NewbieBooksRecommendView.this.prepareBooks(true);
                }

                public void onFail() {
                    NewbieBooksRecommendView.this.disableNewbieGuide();
                    NewbieBooksRecommendView.this.postDetach();
                    Toast.makeText(NewbieBooksRecommendView.this.getContext(), NewbieBooksRecommendView.this.getResources().getString(AppResources.StringRes.report_no_write_permission), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            disableNewbieGuide();
            postDetach();
            Toast.makeText(getContext(), getResources().getString(AppResources.StringRes.get_book_detail_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the directory is missing or not a directory, when the map is empty, or
     * when any entry fails to read or parse. In that last case the whole list is dropped. Items
     * follow the map's insertion order. A value of 0 gives a BookDetail, 1 gives an AudioDetail,
     * and any other value is skipped, which shifts later items down: {a:0, b:5, c:1} yields two
     * items, with c at index 1.
     */
    final List<BookDetailResponse> loadBooks(File file, LinkedHashMap<String, Integer> linkedHashMap) {
        if (file == null || !file.exists() || !file.isDirectory() || linkedHashMap.isEmpty()) {
            return null;
        }
        try {
            List<BookDetailResponse> arrayList = new ArrayList<>(linkedHashMap.size());
            for (String next : linkedHashMap.keySet()) {
                // Each key is joined onto the directory path to find that entry's JSON file.
                JSONObject jSONObject = new JSONObject(ReaderUtils.readFileToString(new File(file + Strings.decode("") + next, Strings.decode(""))));
                if (linkedHashMap.get(next).intValue() == 0) {
                    arrayList.add(new BookDetail(PageHit.parseBookDetail(jSONObject.getJSONObject(Strings.decode("")))));
                } else if (linkedHashMap.get(next).intValue() == 1) {
                    arrayList.add(new AudioDetail(PageHit.parseFictionDetail(jSONObject.getJSONObject(Strings.decode("")))));
                }
            }
            return arrayList;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * z says whether to open the selected book once loading ends. The storage directory is deleted
     * and recreated before unpacking, so files from an earlier unpack do not remain. If the type
     * map fails to load, mDkStoreItems keeps whatever value it had before.
     */
    final void prepareBooks(final boolean z) {
        ThreadPool.execute(new Runnable() {
            public void run() {
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                File privateStorageFile = new File(ReaderEnv.get().getExternalFilesDirectory(), Strings.decode(""));
                File privateCacheFile = new File(ReaderEnv.get().getPrivateCacheDirectory(), Strings.decode(""));
                try {
                    FileUtils.deleteSafely(privateStorageFile);
                    privateStorageFile.mkdirs();
                    // The stream is flushed and closed in finally, and close errors are swallowed,
                    // so DkarchLib.unpack reads a completed file when the copy succeeded.
                    FileOutputStream fileOutputStream = new FileOutputStream(privateCacheFile);
                    try {
                        ReaderUtils.copyRawResource(NewbieBooksRecommendView.this.getContext(), fileOutputStream, NewbieBooksRecommendView.this.getRecommendBooksId());
                    } finally {
                        try {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        } catch (Throwable th) {
                        }
                    }
                    DkarchLib.unpack(NewbieBooksRecommendView.this.getContext(), privateCacheFile.getAbsolutePath(), privateStorageFile.getAbsolutePath());
                    if (ReaderUtils.loadTypeMap(privateStorageFile, linkedHashMap)) {
                        NewbieBooksRecommendView.this.mDkStoreItems = NewbieBooksRecommendView.this.loadBooks(privateStorageFile, linkedHashMap);
                    }
                } catch (Throwable th2) {
                    // The failure path also opens the latch, so a UI-thread openSelectedBook that
                    // is waiting is released. It then finds mDkStoreItems null, or holding its
                    // earlier value, and takes a failure branch.
                    NewbieBooksRecommendView.this.mCountDownLatch.countDown();
                    UiThread.post(new Runnable() {
                        public void run() {
                            if (z) {
                                NewbieBooksRecommendView.this.openSelectedBook(NewbieBooksRecommendView.this.mReaderFeature);
                            }
                        }
                    });
                    return;
                }
                NewbieBooksRecommendView.this.mCountDownLatch.countDown();
                UiThread.post(new Runnable() {
                    public void run() {
                        if (z) {
                            NewbieBooksRecommendView.this.openSelectedBook(NewbieBooksRecommendView.this.mReaderFeature);
                        }
                    }
                });
            }
        });
    }

    /**
     * The view is logged with the group only when z is true. prepareBooks(false) runs on every
     * call, whatever z is, and unpacks again without opening anything.
     */
    @Override
    protected void onActive(boolean z) {
        super.onActive(z);

        if (z) {
            HashMap<String, String> param = new HashMap<>();
            param.put(Strings.decode(""), mGroup);

            AutoLogger.getInstance().logViewWithExtras(getContentView(), param);

        }
        prepareBooks(false);
    }

    /**
     * Listener entry from the pager adapters. A book opens only while mOpenBookEnable is set, and
     * the wait on the latch happens on the calling thread.
     */
    @Override
    public void openBook() {
        if (mOpenBookEnable) {
            mOpenBookEnable = false;
            openSelectedBook(this.mReaderFeature);
        }
    }

    private void animateDismiss() {
        View contentView = getContentView();
        int[] location = new int[2];
        contentView.getLocationOnScreen(location);
        // Unary minus binds first, then the multiply, then the arithmetic shift, which rounds
        // down. A width of 100 gives -300 >> 1 = -150, and 101 gives -303 >> 1 = -152.
        float xx = -mTabButton.getChildAt(0).getWidth() * 3 >> 1;
        // Half the content height minus half the tab child's height. With a height of 1000 and a
        // child of 100, that is 500 - 50 = 450.
        float yy = (contentView.getHeight() >> 1) - (mTabButton.getChildAt(0).getHeight() >> 1);

        animateViewOut(xx, yy, contentView);
    }

    /**
     * Binds dot 0 as selected and the rest as unselected. onPageSelected later changes the dots'
     * child views directly, so a rebind would draw dot 0 as selected again.
     */
    public class DotIndicatorAdapter extends RecyclerView.Adapter<DotIndicatorAdapter.DotViewHolder> {
        Context mContext;
        int mCount;

        public DotIndicatorAdapter(Context context, int count) {
            this.mContext = context;
            mCount = count;

        }

        @Override
        public DotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.surfing__newbie_books_recommend_dot_item, parent, false);
            return new DotViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DotViewHolder holder, int position) {
            if (position == 0) {
                holder.imageView.setImageResource(AppResources.DrawableIds.surfing__newbie_books_recommend_dot_item__selected);
            } else {
                holder.imageView.setImageResource(AppResources.DrawableIds.surfing__newbie_books_recommend_dot_item__unselected);
            }
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        /**
         * Keeps the dot's image view, so binding does not have to look it up again.
         */
        class DotViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;

            DotViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_recommend_dot_item__image);
            }
        }
    }
}
