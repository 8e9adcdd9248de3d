/*
 * Supplies a ViewPager with a fixed page count and builds a fresh view for each page, leaving the
 * building of that view to subclasses through itemView. One of the bindViewPager overloads has to
 * run first, because getCount returns zero until then. Each page's key object is its own view, so
 * isViewFromObject compares by identity and destroyItem removes that same view. setPrimaryItem
 * records the page the pager marks as current so that getPrimaryItem can return it.
 */
package app.reader.core.ui.personal.recommend;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasePagerAdapter extends PagerAdapter {
    protected OnBookClickListener mListener;
    private Context mContext;
    private int mCount;
    private View mCurrentView;

    public BasePagerAdapter(Context context, OnBookClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * Uses count as the offscreen limit too; e.g. count 4 lets the pager keep up to 4 pages on
     * each side of the current one attached.
     */
    public void bindViewPager(ViewPager viewPager, int count) {
        bindViewPager(viewPager, count, count);
    }

    public void bindViewPager(ViewPager viewPager, int count, int pageLimit) {
        bindViewPager(viewPager, count, pageLimit, -1.0F, -1.0F);
    }

    /**
     * The count is stored even when it is zero or negative, but the offscreen limit and the
     * OverlayPageTransformer are set only for a positive count.
     */
    public void bindViewPager(ViewPager viewPager, int count, int pageLimit, float lastPageOffset, float lastPageWeight) {
        mCount = count;
        if (count > 0) {
            viewPager.setOffscreenPageLimit(pageLimit);
            viewPager.setPageTransformer(
                    true,
                    new OverlayPageTransformer(pageLimit));
        }
    }

    /**
     * Must return a new view with no parent on every call, because instantiateItem adds it
     * straight to the container.
     */
    protected abstract View itemView();

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View itemView = itemView();
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Holds the view the pager last reported as primary; it is null until the pager first
        // calls this.
        mCurrentView = (View) object;
    }

    public View getPrimaryItem() {
        return mCurrentView;
    }

    public interface OnBookClickListener {
        void openBook();
    }
}
