/*
 * Turns a downward drag on the reading page into adding or removing the current page's bookmark.
 * onDragStart checks that the page is ready, resets state and parks the header above view.
 * onDragMove shifts the pages frame by a third of the finger travel and flips bookmarkToggled when
 * the header offset crosses 4dp. onDragEnd animates everything back, and when the frame's
 * animation ends, hideRunnable is posted to the main thread to apply the change. gestureActive,
 * set at drag start, gates both later steps.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.LinkedList;

import framework.page.FeatureHost;
import app.book.model.BookmarkAnnotation;
import app.book.model.Note;
import app.pdf.layout.page.PageSpan;
import app.ui.welcome.UserGuideDisplayer;
import app.reader.main.ui.welcome.UserGuides;
import app.core.reader.view.page.touch.DragListener;
import app.reader.res.AppResources;
import app.reader.util.CommonUtils;

public class BookmarkPullDownGesture implements DragListener {

	/**
	 * Downward shift of the pages frame in pixels: a third of the accumulated finger travel, never
	 * below 0.
	 */
	private float pullDistance;
	
	private final PdfPageView readerView;
	private final PageViewport pageViewport;
	private Animation rotateUpAnim, rotateDownAnim;
	/**
	 * Header translation in pixels; starts at minus the header height, fully hidden, and rises
	 * with the pull.
	 */
	private float headerOffset;
	/**
	 * True while the pull is far enough that the release will add or remove a bookmark.
	 */
	private boolean bookmarkToggled = false;
	private View pullDownView;
	private boolean gestureActive = false;
	private TextView bookmarkHintText;
	private View logoView;
	private Context context;
	private View headerView;
	private ImageView bookmarkIcon;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Restores the page's own mark icon and, only if the pull was toggled at release, acts on the
	 * bookmark state.
	 */
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {

			getReaderView().setIsHideMarkIcon(false);
			bookmarkIcon.setVisibility(View.INVISIBLE);
			if(bookmarkToggled){
				LinkedList<BookmarkAnnotation> bmlist = getReaderView().getBookmarks();

				// Any existing bookmark sends all of the page's bookmarks to updateAnnotations
				// with true; only a page with none gets a new one.
				if(bmlist.size()>0){
					//delete
					readerView.getPageInfo().updateAnnotations(Lists.newArrayList(
							bmlist.toArray(new BookmarkAnnotation[0])
					    ), true);

				}else{
					//add
					BookmarkAnnotation bookmarkAnnotation = buildBookmarkItem();
					readerView.getPageInfo().updateAnnotations(bookmarkAnnotation);

					UserGuideDisplayer
							userGuideDisplayer =
							FeatureHost.of(BookmarkPullDownGesture.this.context)
									.queryFeature(UserGuideDisplayer.class);

					// The assert fires only with assertions enabled; the null check below still
					// guards the call.
					assert (userGuideDisplayer != null);

					if (userGuideDisplayer != null) {
						userGuideDisplayer
								.show(BookmarkPullDownGesture.this.context, UserGuides.UserGuideStep.DO_BOOK_MARK);
					}
				}
			}
			pullDownView.setVisibility(View.INVISIBLE);
		}
	};
	
	public BookmarkPullDownGesture(Context context, PdfPageView pagesView, PageViewport pagesFrame) {

		readerView = pagesView;
		pageViewport = pagesFrame;
		this.context = context;
		
		rotateUpAnim = AnimationUtils.loadAnimation(context, AppResources.AnimRes.rotate_up);
		rotateDownAnim = AnimationUtils.loadAnimation(context, AppResources.AnimRes.rotate_down);
		
		rotateUpAnim.setDuration(200);
		rotateUpAnim.setFillAfter(true);
		rotateUpAnim.setFillEnabled(true);
		
		rotateDownAnim.setDuration(200);
		rotateDownAnim.setFillAfter(true);
		rotateDownAnim.setFillEnabled(true);

		
		pullDownView = pageViewport.findViewById(AppResources.IdRes.reading__reading_view__pull_down_background);
		logoView =  pageViewport.findViewById(AppResources.IdRes.reading__reading_background_view__logo);
		bookmarkIcon = (ImageView) pageViewport.findViewById(AppResources.IdRes.reading__reading_view__bookmark);
		headerView =  pageViewport.findViewById(AppResources.IdRes.reading__reading_background_view__header);
		
		bookmarkHintText = (TextView) headerView.findViewById(AppResources.IdRes.reading__reading_background_view__bookmark_hint);
	}

	/**
	 * Follows the saved bookmark state, not the toggle: a page with a bookmark offers removal.
	 */
	private String getBookmarkLabel() {
		return hasBookmark() ? context.getString(AppResources.StringRes.remove_bookmark) : context.getString(AppResources.StringRes.add_bookmark);
	}
	
	private int getBookmarkIconRes() {
		// XOR gives the highlight when exactly one holds: no bookmark and toggled means highlight
		// (one will be added); a bookmark and toggled means plain (it will be removed).
		if (bookmarkToggled ^ hasBookmark()) {
			return AppResources.DrawableIds.reading__shared__bookmark_highlight;
		} else {
			return AppResources.DrawableIds.reading__shared__bookmark;
		}
	}
	
	/**
	 * Only the icon's visibility follows the chosen resource; the resource itself is never set on
	 * the view.
	 */
	private void updateBookmarkUi() {
		bookmarkHintText.setText(getBookmarkLabel());
		
		if (getBookmarkIconRes() == AppResources.DrawableIds.reading__shared__bookmark_highlight) {
			bookmarkIcon.setVisibility(View.VISIBLE);
		} else {
			bookmarkIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	private boolean hasBookmark() {
		return getReaderView().getBookmarks().size() > 0;
	}

	/**
	 * Starts gestureActive as true and clears it when the page bounds are null, the page view has
	 * no drawable, or the span exists and is empty.
	 */
	private boolean checkGestureAllowed(){

		gestureActive = true;
		Page page = readerView.getPageBounds();
		PageView pageView = getReaderView();
		if(page == null){
			gestureActive = false;
		}

		if(pageView.getPageDrawable() == null){
			gestureActive = false;
		}

		if(page != null){
			PageSpan pageSpan = page.getSpan();

			if(pageSpan != null){
				if(pageSpan.isEmpty())
					gestureActive = false;
			}
		}

		return gestureActive;
	}

	private String getChapterTitle() {

		String title = readerView.getCurrentTile().getTitle();
		if(title == null)
			return null;
		// Titles over 100 characters keep their first 100: a 150-character title keeps characters
		// 0 to 99.
		if (title.length() > 100) {
			title = title.substring(0, 100);
		}
		return title;
	}

	/**
	 * A null or empty title becomes empty content; the bookmark spans the current page's start and
	 * end anchors and is stamped with the current time.
	 */
	private BookmarkAnnotation buildBookmarkItem() {
		String title = getChapterTitle();

		if(TextUtils.isEmpty(title)){
			title = "";
		}
		BookmarkAnnotation bookmarkAnnotation = (BookmarkAnnotation) Note.createBookmark(null);
		bookmarkAnnotation.setCreatedAt(System.currentTimeMillis());
		bookmarkAnnotation.setContent(title);

		app.pdf.layout.page.Anchor startPosition = readerView.getCurrentPage().getStart();
		app.pdf.layout.page.Anchor endpoint = readerView.getCurrentPage().getEnd();

		bookmarkAnnotation.setStartPoint(startPosition);
		bookmarkAnnotation.setEndPoint(endpoint);
		return bookmarkAnnotation;
	}
	
	/**
	 * Fill-after holds the view at the end position, so zero-duration calls move a view at once
	 * and keep it there.
	 */
	private void animateTranslation(View v, float fromX, float toX, float fromY, float toY, long duration, Animation.AnimationListener listener) {
		TranslateAnimation translateAnim = new TranslateAnimation(fromX, toX, fromY, toY);
		translateAnim.setDuration(duration);
		translateAnim.setFillAfter(true);
		translateAnim.setFillEnabled(true);

		translateAnim.setAnimationListener(listener);

		v.startAnimation(translateAnim);
}

	private PageView getReaderView() {
		return (PageView) readerView.getPageBounds().getView();
	}
	
	public void finishPullAnimation() {

		if (logoView != null && headerView != null && pageViewport != null) {
			// Duration scales with the pull: 300 px pulled in a 1500 px frame gives 0.2, so 200
			// ms.
			float percent = pullDistance / pageViewport.getPagesFrameView().getHeight();
			int duration = (int) (percent * 1000);
			animateTranslation(logoView, 0, 0, headerView.getHeight(),  headerView.getHeight() / 4, duration, null);
			
			animateTranslation(headerView, 0, 0, 0,  0 - headerView.getHeight(), duration, null);
			
			animateTranslation(pageViewport.getPagesFrameView(), 0,0, pullDistance, 0, duration, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
				
				@Override
				public void onAnimationEnd(Animation animation) {

					// Posted rather than run directly, so the bookmark change happens in a later
					// main-thread message.
					mainHandler.post(hideRunnable);
				}
			});
		}
	}

	@Override
	public void onDragStart(MotionEvent first, MotionEvent currentDown) {

        readerView.isPointInPage(1, 0);

		gestureActive = checkGestureAllowed();

		if(!gestureActive) return;

		pullDownView.setVisibility(View.VISIBLE);
		pullDistance = 0;
		bookmarkToggled = false;
		// The header starts one full height above its rest; the zero-duration translations below
		// jump header and logo to their start positions.
		headerOffset = -headerView.getHeight();
		rotateDownAnim.setDuration(0);

		updateBookmarkUi();

		animateTranslation(headerView, 0,0, 0, headerOffset, 0, null);

		animateTranslation(logoView, 0,0, headerView.getHeight(), headerView.getHeight(), 0, null);

		
		// The page's own mark is hidden during the gesture and restored in hideRunnable.
		getReaderView().setIsHideMarkIcon(true);

		if(!hasBookmark()){
			bookmarkIcon.setVisibility(View.INVISIBLE);
		}else{
			bookmarkIcon.setVisibility(View.VISIBLE);
		}


		UserGuideDisplayer userGuideDisplayer = FeatureHost.of(context).queryFeature(UserGuideDisplayer.class);

		assert (userGuideDisplayer!=null);

		if(userGuideDisplayer!=null) {
			userGuideDisplayer.show(context, UserGuides.UserGuideStep.DO_BOOK_MARK_GESTURE_START);
		}

	}

	@Override
	public void onDragMove(MotionEvent first, MotionEvent currentDown, float deltaX, float deltaY) {

		if(!gestureActive)
			return;

		// Both threshold checks use headerOffset from before this event's delta is added, so
		// toggling lags by one move event.
		if(bookmarkToggled == false && headerOffset >= CommonUtils.dpToPx(context , 4))
		{
			bookmarkToggled = true;
			updateBookmarkUi();
		}
		
		if(bookmarkToggled == true && headerOffset < CommonUtils.dpToPx(context , 4))
		{
			bookmarkToggled = false;
			// Un-toggling restores rotateDownAnim to 200 ms after onDragStart set it to 0.
			rotateDownAnim.setDuration(200);
			updateBookmarkUi();
		}
		
		// Pages move a third of the finger travel: a 90 px drag adds 30 px.
		pullDistance += (deltaY) / 3f;
		headerOffset += (deltaY) / 3f;
		pullDistance = pullDistance < 0 ? 0 : pullDistance;
		headerOffset = headerOffset < -headerView.getHeight() ? -  headerView.getHeight() :  	headerOffset;
		float headerFinalOffset = headerOffset;
		// Once toggled, the header stops following; Math.min keeps it from passing below its
		// resting place.
		if(!bookmarkToggled){
			animateTranslation(headerView, 0, 0, Math.min(0, headerFinalOffset), Math.min(0, headerFinalOffset), 0, null);
		}
		
		// on pull down
		animateTranslation(pageViewport.getPagesFrameView(), 0,0, pullDistance, pullDistance, 0, null);
	}

	@Override
	public void onDragEnd() {

		// A drag rejected in onDragStart also skips the return animation and the bookmark change.
		if(!gestureActive)
			return;

		finishPullAnimation();
	}



}
