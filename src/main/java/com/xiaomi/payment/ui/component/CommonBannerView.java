/*
 * A banner that scrolls through images on its own. bindBannerInfo stores a list and shows or hides
 * the view and its indicator bar. It then hands the list to an inner pager adapter and restarts a
 * timed auto-advance. The adapter builds or reuses one ImageSwitcher per position and shows the
 * default drawable. Later it loads the image from the URL the subclass gives for that item, sized
 * to the banner. A page-change listener pauses the advance while the user drags, restarts it when
 * scrolling settles, and keeps the indicator on the selected page. onFinishInflate must run before
 * bindBannerInfo.
 */
package com.xiaomi.payment.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.norlatix.common.component.ViewPagerEx;
import com.norlatix.common.data.Image;
import com.xiaomi.payment.platform.R;

import java.util.ArrayList;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

public abstract class CommonBannerView<Type> extends FrameLayout {
	private ViewPagerEx mViewPager;
	private ViewPagerIndicatorBar mViewPagerIndicatorBar;
	private CommonBannerPagerAdapter mPagerAdapter;
	private Drawable mDefaultImage;
	protected ArrayList<Type> mBannerInfoList;
	/**
	 * Moves one page forward and wraps to the start: with 3 items, current 2 gives (2+1)%3 = 0.
	 * Nothing here posts it again, so the next advance relies on the listener's idle state.
	 */
	private Runnable mScrollToNextPageRunnable = new Runnable() {

		@Override
		public void run() {
			int nextPageIndex = (mViewPager.getCurrentItem() + 1)
					% mPagerAdapter.getCount();
			mViewPager.setCurrentItem(nextPageIndex);
		}
	};

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			// ViewPager uses 1 for dragging and 0 for idle, so a drag cancels the pending advance
			// and each return to idle schedules a new one.
			if (state == 1) {
				stopAutoScrollViewPager();
			} else if (state == 0) {
				startAutoScrollViewPager();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			mViewPagerIndicatorBar.setSelected(position);
		}
	};

	/**
	 * Delay in milliseconds between automatic page advances.
	 */
	private int mScrollInterval = 3000;
	/**
	 * Created in the constructor, so it posts to the thread that built the view.
	 */
	private Handler mHandler;

	public CommonBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mHandler = new Handler();
		mDefaultImage = context.getResources().getDrawable(
				R.drawable.mibi_banner_image_default);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		// bindBannerInfo uses both of these fields, so they must be set before binding.
		this.mViewPager = ((ViewPagerEx) findViewById(R.id.viewpager));

		this.mViewPagerIndicatorBar = ((ViewPagerIndicatorBar) findViewById(R.id.indicatorBar));
	}

	private void startAutoScrollViewPager() {
		// With one page or none there is nothing to scroll to, so no advance is scheduled.
		// mPagerAdapter is only non-null after a non-empty bind.
		if (this.mPagerAdapter.getCount() > 1)
			this.mHandler.postDelayed(this.mScrollToNextPageRunnable,
					this.mScrollInterval);
	}

	private void stopAutoScrollViewPager() {
		if (this.mPagerAdapter.getCount() > 1)
			this.mHandler.removeCallbacks(this.mScrollToNextPageRunnable);
	}

	public void bindBannerInfo(ArrayList<Type> bannerInfoLst) {
		mBannerInfoList = bannerInfoLst;
		// A null or empty list hides the whole banner and leaves the adapter and timer as they
		// were.
		if (mBannerInfoList == null || mBannerInfoList.size() <= 0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			// A single banner needs no indicator.
			if (mBannerInfoList.size() == 1) {
				mViewPagerIndicatorBar.setVisibility(View.GONE);
			} else {
				mViewPagerIndicatorBar.setVisibility(View.VISIBLE);
				mViewPagerIndicatorBar.setIndicatorNum(mBannerInfoList.size());
			}
			this.mViewPager.setOnPageChangeListener(this.mOnPageChangeListener);
			// The adapter is created once and reused across binds, so its switcher cache is kept.
			if (this.mPagerAdapter == null)
				this.mPagerAdapter = new CommonBannerPagerAdapter();
			this.mPagerAdapter.updateData(mBannerInfoList);
			this.mViewPager.setAdapter(this.mPagerAdapter);
			// Removing first keeps a repeated bind from leaving two advances pending.
			stopAutoScrollViewPager();
			startAutoScrollViewPager();
		}
	}

	protected abstract String getBannerItemImageUrl(Type banner);

	protected abstract void onBannerItemClick(View view, Type banner);

	protected class CommonBannerPagerAdapter extends PagerAdapter {
		/**
		 * Holds the same list instance passed to bindBannerInfo; no copy is made.
		 */
		protected ArrayList<Type> mDataList;
		private SparseArray<ImageView> mImageViewCache = new SparseArray();

		/**
		 * Inflated switchers kept by position, so instantiateItem can reuse them.
		 */
		private SparseArray<ImageSwitcher> mImageSwitcherCache = new SparseArray();

		protected CommonBannerPagerAdapter() {
		}

		public int getCount() {
			return this.mDataList != null ? this.mDataList.size() : 0;
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		private void loadImage(String requestUrl, final ImageSwitcher imgView) {
			int bannerWidth = CommonBannerView.this.getWidth();
			int bannerHeight = CommonBannerView.this.getHeight();
			// A null or empty URL leaves the default drawable showing.
			if (!TextUtils.isEmpty(requestUrl)) {
				Image
						.get(getContext())
						.load(requestUrl,
								Image.ThumbnailFormat.getMaxWidthHeightThumnail(
										bannerWidth, bannerHeight, 2))
						.into(new Image.LoadProcessCallBack() {

							@Override
							public void onStart() {
								imgView.setImageDrawable(mDefaultImage);
							}

							@Override
							public void onLoadSuccess(Drawable result) {
								imgView.setImageDrawable(result);
							}

							@Override
							public void onLoadFailed(String errorDesc) {

							}
						});
			}

		}

		public Object instantiateItem(ViewGroup paramViewGroup, final int position) {
			// reuse a previously created switcher for this position if there is one
			ImageSwitcher bannerItemImgView = (ImageSwitcher) mImageSwitcherCache
					.get(position);
			if (bannerItemImgView == null) {
				bannerItemImgView = (ImageSwitcher) LayoutInflater.from(
						CommonBannerView.this.getContext()).inflate(
						R.layout.mibi_home_grid_banner_image, paramViewGroup,
						false);

			}
			((ImageView) bannerItemImgView.getCurrentView())
					.setImageDrawable(mDefaultImage);
			final Type bannerConfigItem = mDataList.get(position);
			final String imageUrl = CommonBannerView.this.getBannerItemImageUrl(bannerConfigItem);
			final ImageSwitcher currentImageSwitcher = bannerItemImgView;
			// Deferring with post makes loadImage read the banner's width and height on a later
			// pass of the message queue instead of during page creation.
			bannerItemImgView.post(new Runnable() {

				@Override
				public void run() {
					loadImage(imageUrl, currentImageSwitcher);

				}
			});
			bannerItemImgView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// position is captured when the page is built, and the size check covers a
					// list that was later replaced by a shorter one.
					if (mDataList != null && position < mDataList.size())
						CommonBannerView.this.onBannerItemClick(v, mDataList.get(position));

				}
			});
			// Replaces any earlier entry for this position.
			this.mImageSwitcherCache.put(position, bannerItemImgView);
			paramViewGroup.addView(bannerItemImgView);
			return bannerItemImgView;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof View) {
				View view = (View) object;
				mImageViewCache.remove(position);
				container.removeView(view);
			}
		}

		public void updateData(ArrayList<Type> paramGridBannerInfo) {
			// With null, getCount returns 0 and no change is signalled.
			this.mDataList = paramGridBannerInfo;
			if (this.mDataList != null)
				notifyDataSetChanged();
		}

		public boolean hasActionMenu(int position) {
			return false;
		}
	}
}
