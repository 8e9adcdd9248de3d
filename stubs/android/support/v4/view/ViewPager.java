package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Stand-in for the support library's pager (served only by Google's repository): shows one page
 * of its adapter at a time, with the pages within the offscreen limit made and laid out beside
 * it. Pages change by {@link #setCurrentItem}; it does not follow swipes. A page transformer is
 * applied as the pages are laid out.
 */
public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** Moves or shapes each page by its place from the current one (0 current, 1 next, -1 before). */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    private PageTransformer mPageTransformer;
    private PagerAdapter mAdapter;
    private final TreeMap<Integer, Object> mItems = new TreeMap<Integer, Object>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<OnPageChangeListener>();
    private OnPageChangeListener mListener;
    private int mCurrentItem;
    private int mOffscreenPageLimit = 1;
    private boolean mLaidOut;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            destroyAll();
        }
        mAdapter = adapter;
        mCurrentItem = 0;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            if (mLaidOut) {
                populate();
            }
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        if (mLaidOut) {
            populate();
        }
    }

    /**
     * The stub ignores reverseDrawingOrder; in the support library it reverses the order in which
     * the pages are drawn.
     */
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        mPageTransformer = transformer;
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * The stub jumps straight to the page. Once laid out, the support library scrolls there
     * smoothly and reports onPageScrolled and scroll-state changes, which this stub never calls.
     */
    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurrentItem) {
            return;
        }
        mCurrentItem = item;
        if (mLaidOut) {
            populate();
        }
        if (mListener != null) {
            mListener.onPageSelected(item);
        }
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(mListeners)) {
            listener.onPageSelected(item);
        }
        requestLayout();
    }

    private void destroyAll() {
        if (mItems.isEmpty()) {
            return;
        }
        mAdapter.startUpdate(this);
        for (Integer position : new ArrayList<Integer>(mItems.keySet())) {
            mAdapter.destroyItem(this, position, mItems.remove(position));
        }
        mAdapter.finishUpdate(this);
    }

    /**
     * The stub destroys and remakes every page, whereas the support library asks the adapter's
     * getItemPosition and keeps the pages that did not move.
     */
    private void dataSetChanged() {
        destroyAll();
        if (mAdapter.getCount() > 0 && mCurrentItem >= mAdapter.getCount()) {
            mCurrentItem = mAdapter.getCount() - 1;
        }
        if (mLaidOut) {
            populate();
        }
        requestLayout();
    }

    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        int first = Math.max(0, mCurrentItem - mOffscreenPageLimit);
        int last = Math.min(count - 1, mCurrentItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (Integer position : new ArrayList<Integer>(mItems.keySet())) {
            if (position < first || position > last) {
                mAdapter.destroyItem(this, position, mItems.remove(position));
            }
        }
        for (int position = first; position <= last; position++) {
            if (!mItems.containsKey(position)) {
                mItems.put(position, mAdapter.instantiateItem(this, position));
            }
        }
        if (mItems.containsKey(mCurrentItem)) {
            mAdapter.setPrimaryItem(this, mCurrentItem, mItems.get(mCurrentItem));
        }
        mAdapter.finishUpdate(this);
    }

    /** The page that a child shows, or -1. */
    private int positionOf(View child) {
        for (java.util.Map.Entry<Integer, Object> item : mItems.entrySet()) {
            if (mAdapter.isViewFromObject(child, item.getValue())) {
                return item.getKey();
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mLaidOut) {
            mLaidOut = true;
            populate();
        }
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            // pages beside the current one are laid out beside it, out of sight
            int left = getPaddingLeft() + (position < 0 ? width : (position - mCurrentItem) * width);
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            if (mPageTransformer != null && position >= 0) {
                mPageTransformer.transformPage(child, position - mCurrentItem);
            }
        }
    }
}
