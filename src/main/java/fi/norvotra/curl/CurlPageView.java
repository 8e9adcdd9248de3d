/*
 * Drives a page-curl animation on an OpenGL surface: CurlRenderer draws a left, a right and a
 * curling mesh, textured with bitmaps from a PageProvider. onDragStart chooses each mesh's page
 * from the anchor, view mode, right-to-left flag and direction, pins the start to a page edge and
 * animates briefly toward the pointer. onDragMove only records the pointer, and onDrawFrame turns
 * it, or an eased position while animating, into a curl. onDragEnd animates back to the start or
 * across to the mirrored edge, after which onDrawFrame flips the page and posts the finish
 * callback. mAnimateLock guards the animation fields these calls share.
 */
package fi.norvotra.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.pdf.layout.display.DisplaySettings;
import app.reader.common.util.UiThread;

public class CurlPageView extends GLSurfaceView implements CurlRenderer.Observer {

    /**
     * Set by onDragStart and handed to PageProvider.flipPage when a completed drag turns the page.
     */
    private CurlDirection mCurlDirection;

    /**
     * Starts at 0, so the constructor's setAnimationQuality(15) call always counts as a change and
     * builds the three meshes.
     */
    private int mQuality = 0;

    /**
     * The left and right meshes show flat pages, and mMeshCurl is the one bent by setCurlPos; all
     * three are replaced, not reset, when the quality changes.
     */
    private CurlMesh mMeshLeft;
    private CurlMesh mMeshRight;
    private CurlMesh mMeshCurl;

    private CurlRenderer mRenderer;



	/**
	 * Curl radius for the current drag, a sixth of the right page rect's width, set in
	 * onDragStart; π times it bounds how far the curl runs ahead of or lags the pointer.
	 */
	private double mCurlMaxRadius = 0.0d;

    private CurlViewMode mViewMode = CurlViewMode.SHOW_ONE_PAGE;


	private PageProvider mPageProvider = null;

    /**
     * Right-to-left flag; together with mViewMode and the drag sign it picks the page rects and
     * which anchors land on each mesh.
     */
    private boolean mRtlMode = false;

    /**
     * Anchor of the page shown now; a drag loads no pages while this or the provider is null.
     */
    private CurlAnchor mAnchor = null;

    /**
     * Sign of the drag fixed in onDragStart (+1 or -1); 0 means no drag is active and onDrawFrame
     * does nothing. mDragEndDir is the sign chosen in onDragEnd and stays 0 until then, which is
     * how onDrawFrame tells the opening animation from the closing one.
     */
    private int mDragStartDir = 0;
    private int mDragEndDir = 0;
    /**
     * mDragStartPos is the edge-pinned start of the drag, mMovingPos the eased position during an
     * animation, and mPointerPos the latest pointer in renderer coordinates.
     */
    private PointF mDragStartPos = new PointF();
    private PointF mMovingPos = new PointF();
    private PointF mPointerPos = new PointF();
    /**
     * When the drag began in the middle third of the page, the pointer's y is held at the page
     * center so the curl stays level.
     */
    private boolean mCenterMode = false;
    private boolean mAnimating = false;
    /**
     * Start and length in milliseconds of the current animation, compared against
     * System.currentTimeMillis in onDrawFrame.
     */
    private long mAnimationStartTime;
    private long mAnimationDurationTime;
    private PointF mAnimationSource = new PointF();
    private PointF mAnimationTarget = new PointF();
    /**
     * Guards the animation fields that onDragEnd writes and onDrawFrame reads and advances.
     */
    private Lock mAnimateLock = new ReentrantLock();
    /**
     * Run on the UI thread after a flip finishes; set only by the smooth page calls and cleared on
     * each drag start.
     */
    private Runnable mOnFinish = null;
    /**
     * Copied into each page's setColorScale when onDragStart loads the pages, so a change shows
     * from the next drag.
     */
    private float mScaleR = 1f;
    private float mScaleG = 1f;
    private float mScaleB = 1f;

    /**
     * Uses an OpenGL ES 2 context and redraws only on requestRender; an active drag keeps frames
     * coming because setCurlPos requests one each time.
     */
    public CurlPageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRenderer = new CurlRenderer(this);
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        setAnimationQuality(15);
    }

    /**
     * Detaches each existing mesh from the renderer and recycles its page; the mesh objects stay,
     * so onDragStart can load and add them again.
     */
    private void clear() {
        if (mMeshCurl != null) {
            mRenderer.removeCurlMesh(mMeshCurl);
            mMeshCurl.getPage().recycle();
        }
        if (mMeshLeft != null) {
            mRenderer.removeCurlMesh(mMeshLeft);
            mMeshLeft.getPage().recycle();
        }
        if(mMeshRight != null){
            mRenderer.removeCurlMesh(mMeshRight);
            mMeshRight.getPage().recycle();
        }
    }

    /**
     * Tells the provider the flip is over with afterFlip(false), then hands any pending finish
     * callback to the UI thread instead of running it on the calling thread.
     */
    private void flipFinish(){
        mPageProvider.afterFlip(false );
        final Runnable onFinish = mOnFinish;
        mOnFinish = null;
        if(onFinish != null){
            UiThread.post(new Runnable() {
                @Override
                public void run() {
                    // Read when the flip ends and cleared then, so it fires once.
                    onFinish.run();
                }
            });
        }
    }

    /**
     * Clamps the curl to the page being turned and applies it to mMeshCurl. A right-going drag
     * curls within page rect 1, any other within page rect 2; the radius shrinks as the curl
     * passes the far edge, and the direction is bent so the fold line never leaves the page past a
     * corner. Every path requests a render.
     */
    private void setCurlPos(PointF curlPos, 
    		PointF curlDragPoint, double radius) {

        boolean is_show_one_page_and_vertical =  mViewMode == CurlViewMode.SHOW_ONE_PAGE && mRtlMode;
        boolean is_show_two_page_and_drag_right = mViewMode == CurlViewMode.SHOW_TOW_PAGE && mDragStartDir > 0;
        boolean is_drag_right = is_show_one_page_and_vertical || is_show_two_page_and_drag_right;
        RectF box_rect;
    	// A curl at or left of the rect's left edge is off the page: the mesh keeps its previous
    	// shape and only a redraw is requested.
    	if (is_drag_right) {
            box_rect = mRenderer.getPageRect(1);
            if(curlPos.x <= box_rect.left){
                requestRender();
                return;
            }

            // Past the right edge the position is pinned there and the radius shrinks by 1.05
            // times the overshoot times 2/π, floored at 0; an overshoot of 10 takes about 6.7 off
            // the radius.
            if(curlPos.x > box_rect.right){
                double drag_dis = curlPos.x - box_rect.right, retainWidth = drag_dis * 1.05;
                radius -= retainWidth * 2 / Math.PI; radius = Math.max(radius, 0.0d);
                curlPos.x = box_rect.right;
            }
            // deltaY tests where the fold line would cross the right edge; if that lies above the
            // top with a negative y direction, or below the bottom with a positive one, the
            // direction is replaced by one whose fold line runs through that corner.
            if(curlDragPoint.y != 0){
                float toRightX = curlPos.x - box_rect.right, deltaY = toRightX * curlDragPoint.x / curlDragPoint.y;
                if(curlDragPoint.y < 0 && curlPos.y + deltaY < box_rect.top){
                    curlDragPoint.x = box_rect.top - curlPos.y;
                    curlDragPoint.y = curlPos.x - box_rect.right;
                }else if(curlDragPoint.y > 0 && curlPos.y + deltaY>box_rect.bottom){
                    curlDragPoint.x = curlPos.y - box_rect.bottom;
                    curlDragPoint.y = box_rect.right - curlPos.x;
                }
            }
    	} else {
            // Mirror of the branch above for page rect 2: nothing changes at or past its right
            // edge, overshoot past the left edge shrinks the radius the same way, and the fold
            // line is pinned to the top-left or bottom-left corner.
            box_rect = mRenderer.getPageRect(2);

            if(curlPos.x >= box_rect.right){
                requestRender();
                return;
            }
            if(curlPos.x < box_rect.left){
                double drag_dis = box_rect.left - curlPos.x, retainWidth = drag_dis * 1.05;
                radius -= retainWidth * 2 / Math.PI; radius = Math.max(radius, 0.0d);
                curlPos.x = box_rect.left;
            }
            if(curlDragPoint.y != 0){
                float toLeftX = curlPos.x - box_rect.left, deltaY = toLeftX * curlDragPoint.x / curlDragPoint.y;
                if(curlDragPoint.y < 0 && curlPos.y + deltaY<box_rect.top){
                    curlDragPoint.x = curlPos.y - box_rect.top;
                    curlDragPoint.y = box_rect.left - curlPos.x;
                }else if(curlDragPoint.y > 0 && curlPos.y + deltaY>box_rect.bottom){
                    curlDragPoint.x = box_rect.bottom - curlPos.y;
                    curlDragPoint.y = curlPos.x - box_rect.left;
                }
            }
    	}

    	// The direction is normalized before curl; a zero-length drag has no direction, so the
    	// mesh is laid flat instead.
    	double curl_drag_len = Math.sqrt(curlDragPoint.x * curlDragPoint.x + curlDragPoint.y * curlDragPoint.y);
    	if(curl_drag_len != 0){
    		curlDragPoint.x /= curl_drag_len;
    		curlDragPoint.y /= curl_drag_len;
    		mMeshCurl.curl(curlPos, curlDragPoint, radius);
    	}else{
    		mMeshCurl.reset();
    	}

        requestRender();
    }


    /**
     * Turns a pointer position into the curl position and direction for setCurlPos, measuring the
     * drag from mDragStartPos or, in some single-page drags, from a start point moved to the
     * opposite page edge.
     */
    private void updateCurlPos(PointF pointerPos) {

    	PointF cur_pos = new PointF(pointerPos.x, pointerPos.y);
        PointF drag_start_pos = new PointF(mDragStartPos.x, mDragStartPos.y);
        PointF drag_start_pos_jmp = new PointF(mDragStartPos.x, mDragStartPos.y);

        RectF right_page_rect = mRenderer.getPageRect(2);
        RectF left_page_rect = mRenderer.getPageRect(1);
    	if(mCenterMode){
            cur_pos.y = right_page_rect.centerY();
        }

        // π times the radius is the length of paper wrapped round half the curl cylinder; drags
        // shorter than this make the curl run ahead of the pointer, longer ones make it lag.
        double max_disp_len = mCurlMaxRadius * Math.PI;
	    // For single-page right-to-left drags with sign -1 the start point jumps to page rect 1's
	    // left edge, and for left-to-right drags with sign +1 to page rect 2's right edge; y is
	    // extrapolated along the line from the start through the pointer, or kept when both share
	    // an x.
	    if(mViewMode == CurlViewMode.SHOW_ONE_PAGE && mRtlMode && mDragStartDir < 0){
            drag_start_pos_jmp.x = left_page_rect.left;

            if(cur_pos.x!=drag_start_pos.x){
                drag_start_pos_jmp.y = (cur_pos.y - drag_start_pos.y)*(drag_start_pos_jmp.x - cur_pos.x) / (cur_pos.x - drag_start_pos.x) + cur_pos.y;
            }
        }
        if(mViewMode == CurlViewMode.SHOW_ONE_PAGE && !mRtlMode && mDragStartDir > 0){
            drag_start_pos_jmp.x = right_page_rect.right;

            if(cur_pos.x!=drag_start_pos.x){
                drag_start_pos_jmp.y = (cur_pos.y - drag_start_pos.y)*(drag_start_pos_jmp.x - cur_pos.x) / (cur_pos.x - drag_start_pos.x) + cur_pos.y;
            }
        }
        PointF curl_drag_point = new PointF(cur_pos.x - drag_start_pos_jmp.x, cur_pos.y - drag_start_pos_jmp.y);
        PointF temp_pos = new PointF(cur_pos.x, cur_pos.y);
        double drag_len = Math.sqrt(curl_drag_point.x * curl_drag_point.x + curl_drag_point.y * curl_drag_point.y);
        double move_len;
    	// move_len shifts the curl along the drag vector. With a max of 100, a drag of 25 gives
    	// sqrt(2500) - 25 = 25, putting the curl 50 out; a drag of 300 gives -100, putting it at
    	// 200. Both formulas give 0 at the max, so the change is smooth; a zero drag sets drag_len
    	// to 1 only to avoid dividing by zero.
    	if(drag_len >= max_disp_len){
    		move_len = -(drag_len - max_disp_len) / 2;
    	}else if(drag_len>0){
            move_len = Math.sqrt(max_disp_len * drag_len) - drag_len;
    	}else{
    		drag_len = 1;
            move_len = 0;
    	}
    	temp_pos.x += curl_drag_point.x * move_len / drag_len;
    	temp_pos.y += curl_drag_point.y * move_len / drag_len;

        setCurlPos(temp_pos, curl_drag_point, mCurlMaxRadius);
    }

    /**
     * Called without a null check, so a provider must be set before the renderer draws.
     */
    @Override
    public void afterDrawFrame() {
        mPageProvider.afterDrawFrame();
    }

    /**
     * Detaches the meshes from the renderer and recycles their pages via clear.
     */
    public void destroy(){
        clear();
    }

    public CurlAnchor getCurrentPageAnchor() {
        return mAnchor;
    }

    public CurlDirection getDirection() {
        return mCurlDirection;
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * Starts the closing animation, from the eased position if the opening animation is still
     * running, otherwise from the last pointer. The end direction is the sign of velocity.x, with
     * 0 counting as -1. The caller's point is copied before translate, so the caller's object is
     * left untouched.
     */
    public void onDragEnd(PointF endPos, PointF velocity){
        PointF end_pos = new PointF();
        end_pos.set(endPos);
        mRenderer.translate(end_pos);
        mPointerPos = end_pos;

        mAnimateLock.lock();
        try {
            if(mAnimating){
                mAnimationSource.set(mMovingPos);
            }else{
                mAnimationSource.set(mPointerPos);
            }
            mDragEndDir = velocity.x > 0 ? 1 : -1;
            mAnimationTarget.set(mDragStartPos);
            // When the release direction matches the drag sign the target is the start mirrored
            // about page rect 2's left edge, so the page goes all the way over: with that edge at
            // 0 and a start at 1, the target is -1. Otherwise the animation returns to the start
            // and no flip happens.
            if(mDragEndDir * mDragStartDir > 0){
                mAnimationTarget.x = mRenderer.getPageRect(2).left * 2 - mAnimationTarget.x;
            }

            mAnimationStartTime = System.currentTimeMillis();
            float speed = DisplaySettings.isWideScreen() ? 200f : 150f;
            // Duration is the x distance times 200 on wide screens or 150 otherwise, rounded to
            // milliseconds and never below 225 or 150; a distance of 2 gives 300 ms on a regular
            // screen.
            mAnimationDurationTime = Math.max(Math.round(Math.abs(mAnimationSource.x - mAnimationTarget.x) * speed), DisplaySettings.isWideScreen() ? 225 : 150);
            mAnimating = true;
        } finally {
            mAnimateLock.unlock();
        }
    	requestRender();
    }

    /**
     * Only stores the translated pointer; the next frame reads it, and no render is requested here
     * because an active drag already requests one per frame.
     */
    public void onDragMove(PointF dragPos){
        PointF move_pos = new PointF();
        move_pos.set(dragPos);
        mRenderer.translate(move_pos);
        mPointerPos = move_pos;
    }

    public void onDragStart(PointF pos, CurlDirection direction){

        // Ignored while an animation runs, so a new drag cannot start in the middle of a flip.
        if(isAnimating()){
            return;
        }

        mPointerPos.set(pos);
        mRenderer.translate(mPointerPos);

        mCurlDirection = direction;
        mDragStartDir = 0;
        mDragEndDir = 0;

        mDragStartPos.set(mPointerPos);
        mMovingPos.set(mDragStartPos);
        mOnFinish = null;

        switch (mViewMode) {
            case SHOW_ONE_PAGE:
                if(mRtlMode){
                    mRenderer.setViewMode(0);
                }else{
                    mRenderer.setViewMode(1);
                }
                mMeshCurl.setBackReverse(0);
                break;
            case SHOW_TOW_PAGE:
                mRenderer.setViewMode(2);
                mMeshCurl.setBackReverse(1);
                break;
        }

        RectF right_page_rect = mRenderer.getPageRect(2);
        RectF left_page_rect = mRenderer.getPageRect(1);

        // With a right page width of 600 the radius is 100, and the distance at which the curl
        // switches from leading to lagging is about 314.
        mCurlMaxRadius = right_page_rect.width() / 6f;

        // Without both a provider and an anchor, mDragStartDir stays 0 and the start x is not
        // pinned, so onDrawFrame draws nothing for this drag.
        if(mPageProvider!=null && mAnchor!=null){
            mRenderer.removeCurlMesh(mMeshLeft);
            mRenderer.removeCurlMesh(mMeshCurl);
            mRenderer.removeCurlMesh(mMeshRight);

            Bitmap front_page = null, back_page = null;
            CurlAnchor draw_right = null, draw_left = null, draw_curl = null, draw_back = null;
            RectF curl_rect;
            boolean is_single_mode = CurlViewMode.SHOW_ONE_PAGE == mViewMode;
            boolean is_jump_dir = CurlDirection.PAGE_UP == mCurlDirection;
            // Eight cases from single or two-page mode, right-to-left and page-up. Each sets the
            // drag sign, pins the start x to the right page's right edge (sign -1) or the left
            // page's left edge (sign +1), and picks anchors: draw_curl is the turning page,
            // draw_back its reverse in two-page mode, and draw_left and draw_right the flat pages.
            // Neighbors come from prevPageAnchor and nextPageAnchor and are null-checked below.
            if (is_single_mode && mRtlMode && is_jump_dir) {
                mDragStartDir = -1;
                mDragStartPos.x = right_page_rect.right;
                draw_left = mAnchor;
                draw_curl = mPageProvider.prevPageAnchor(draw_left);
                curl_rect = left_page_rect;
            }else if (is_single_mode && mRtlMode && !is_jump_dir) {
                mDragStartDir = 1;
                mDragStartPos.x =left_page_rect.left;
                draw_curl = mAnchor;
                draw_left = mPageProvider.nextPageAnchor(draw_curl);
                curl_rect = left_page_rect;
            }else if (is_single_mode && !mRtlMode && is_jump_dir) {
                mDragStartDir = 1;
                mDragStartPos.x = left_page_rect.left;
                draw_right = mAnchor;
                draw_curl = mPageProvider.prevPageAnchor(draw_right);
                curl_rect = right_page_rect;
            }else if (is_single_mode && !mRtlMode && !is_jump_dir) {
                mDragStartDir = -1;
                mDragStartPos.x = right_page_rect.right;
                draw_curl = mAnchor;
                draw_right = mPageProvider.nextPageAnchor(draw_curl);
                curl_rect = right_page_rect;
            }else if (!is_single_mode && mRtlMode && is_jump_dir) {
                mDragStartDir = -1;
                mDragStartPos.x = right_page_rect.right;
                draw_left = mPageProvider.nextPageAnchor(mAnchor);
                draw_curl = mAnchor;
                draw_back = mPageProvider.prevPageAnchor(draw_curl);
                draw_right = mPageProvider.prevPageAnchor(draw_back);
                curl_rect = right_page_rect;
            }else if (!is_single_mode && mRtlMode && !is_jump_dir) {
                mDragStartDir = 1;
                mDragStartPos.x = left_page_rect.left;
                draw_right = mAnchor;
                draw_curl = mPageProvider.nextPageAnchor(draw_right);
                draw_back = mPageProvider.nextPageAnchor(draw_curl);
                draw_left = mPageProvider.nextPageAnchor(draw_back);
                curl_rect = left_page_rect;
            }else if (!is_single_mode && !mRtlMode && is_jump_dir) {
                mDragStartDir = 1;
                mDragStartPos.x = left_page_rect.left;
                draw_right = mPageProvider.nextPageAnchor(mAnchor);
                draw_curl = mAnchor;
                draw_back = mPageProvider.prevPageAnchor(draw_curl);
                draw_left = mPageProvider.prevPageAnchor(draw_back);
                curl_rect = left_page_rect;
            }else {
                mDragStartDir = -1;
                mDragStartPos.x = right_page_rect.right;
                draw_left = mAnchor;
                draw_curl = mPageProvider.nextPageAnchor(draw_left);
                draw_back = mPageProvider.nextPageAnchor(draw_curl);
                draw_right = mPageProvider.nextPageAnchor(draw_back);
                curl_rect = right_page_rect;
            }

            // The left mesh is added only for a valid anchor, so it is absent when there is none.
            if(draw_left != null && draw_left.isValid()){
                CurlPage left_page = mMeshLeft.getPage();
                left_page.reset();
                front_page = mPageProvider.getPageBitmap(draw_left);
                left_page.setBitmap(front_page, 4);
                left_page.setColorScale(mScaleR, mScaleG, mScaleB);
                mMeshLeft.setRect(left_page_rect);
                mMeshLeft.reset();
                mRenderer.addCurlMesh(mMeshLeft);
            }

            // The right mesh is always added, falling back to the provider's background bitmap
            // when there is no valid page.
            if(draw_right != null && draw_right.isValid()){
                CurlPage right_page = mMeshRight.getPage();
                right_page.reset();
                Bitmap bmp = mPageProvider.getPageBitmap(draw_right);
                right_page.setBitmap(bmp, 4);
                right_page.setColorScale(mScaleR, mScaleG, mScaleB);
                mMeshRight.setRect(right_page_rect);
                mMeshRight.reset();
                mRenderer.addCurlMesh(mMeshRight);
            }else {
                CurlPage right_page = mMeshRight.getPage();
                right_page.reset();
                right_page.setBitmap(mPageProvider.getBackgroundBitmap(), 4);
                right_page.setColorScale(mScaleR, mScaleG, mScaleB);
                mMeshRight.setRect(right_page_rect);
                mMeshRight.reset();
                mRenderer.addCurlMesh(mMeshRight);
            }

            // Without a valid turning page no curl mesh is added. With no back page, slot 2 reuses
            // the front bitmap and slot 3 gets the background; with one, both slots get the back
            // page.
            if(draw_curl != null && draw_curl.isValid()){
                CurlPage curl_page = mMeshCurl.getPage();
                curl_page.reset();
                Bitmap bmp = mPageProvider.getPageBitmap(draw_curl);
                curl_page.setBitmap(bmp, 1);
                front_page = bmp;
                if(draw_back != null && draw_back.isValid()){
                    bmp = mPageProvider.getPageBitmap(draw_back);
                    curl_page.setBitmap(bmp, 2);
                    curl_page.setBitmap(bmp, 3);
                }else{
                    curl_page.setBitmap(front_page, 2);
                    back_page = mPageProvider.getBackgroundBitmap();
                    curl_page.setBitmap(back_page, 3);
                }
                curl_page.setColorScale(mScaleR, mScaleG, mScaleB);
                mMeshCurl.setRect(curl_rect);
                mMeshCurl.reset();
                mRenderer.addCurlMesh(mMeshCurl);
            }
        }

        // Snaps the start y to the top or bottom edge when within a third of the page height of
        // it, otherwise to the center with center mode on. With top 0 and height 900, y 250 snaps
        // to 0, y 700 to 900 and y 450 to 450.
        if( Math.abs(mDragStartPos.y-right_page_rect.top)< Math.abs(right_page_rect.height()/3)){
            mDragStartPos.y = right_page_rect.top;
            mCenterMode=false;
        }else if( Math.abs(mDragStartPos.y-right_page_rect.bottom)< Math.abs(right_page_rect.height()/3)){
            mDragStartPos.y = right_page_rect.bottom;
            mCenterMode=false;
        }else {
            mDragStartPos.y = right_page_rect.centerY();
            mCenterMode=true;
        }
        mAnimationSource.set(mDragStartPos);
        mAnimationTarget.set(mPointerPos);

    	mAnimationStartTime = System.currentTimeMillis();
        float speed = DisplaySettings.isWideScreen() ? 200f : 150f;
        // The opening animation glides from the pinned start to the pointer; unlike the closing
        // one, its duration is capped, at 150 ms on wide screens or 100 otherwise.
        mAnimationDurationTime = Math.min(Math.round(Math.abs(mAnimationSource.x - mAnimationTarget.x) * speed), DisplaySettings.isWideScreen() ? 150 : 100);
    	mAnimating=true;

    	requestRender();
    }

    /**
     * Advances the curl once per frame while a drag is active, following the pointer directly or
     * easing along the current animation.
     */
    @Override
    public void onDrawFrame() {

        if (mDragStartDir == 0 ) {
            return;
        }

        if (!mAnimating) {
            updateCurlPos(mPointerPos);
            return;
        }

        mAnimateLock.lock();
        try {
            long cur_time = System.currentTimeMillis();
            // When the closing animation ends (mDragEndDir set), the page flips only if both signs
            // agree, then the drag state resets and frames stop; when the opening animation ends,
            // one more render is requested so following the pointer takes over.
            if (cur_time >= (mAnimationStartTime + mAnimationDurationTime)) {
                mAnimating = false;
                if (mDragEndDir != 0) {
                    if (mDragEndDir * mDragStartDir > 0) {
                        mPageProvider.flipPage(mCurlDirection);
                    }
                    mDragStartDir = 0;
                    mDragEndDir = 0;
                    flipFinish();
                } else {
                    requestRender();
                }
            } else {
                // With t = 0.25 the eased factor is 0.0625 × 2.5 = 0.156, and at t = 0.5 it is
                // 0.5, so motion starts and ends slowly.
                float norm_time = (float) (cur_time - mAnimationStartTime) / mAnimationDurationTime;
                // smoothstep easing
                float float_acceleration = norm_time * norm_time * (3 - 2 * norm_time);
                mMovingPos.x = mAnimationSource.x + (mAnimationTarget.x - mAnimationSource.x) * float_acceleration;
                mMovingPos.y = mAnimationSource.y + (mAnimationTarget.y - mAnimationSource.y) * float_acceleration;

                updateCurlPos(mMovingPos);
            }
        } finally {
            mAnimateLock.unlock();
        }
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        // Detaches and recycles the meshes before telling the provider about the new size; the
        // next onDragStart loads them again.
        clear();
        if(mPageProvider != null){
            mPageProvider.onPageSizeChanged(width, height);
        }
    }



    @Override
    public void onSurfaceChanged() {
        if(mPageProvider != null){
            mPageProvider.afterSurfaceChanged();
        }
    }

    /**
     * A newly created GL context holds none of the old textures, so each mesh resets its texture
     * state.
     */
    @Override
    public void onSurfaceCreated() {
        mMeshLeft.resetTextures();
        mMeshRight.resetTextures();
        mMeshCurl.resetTextures();
    }

    /**
     * Plays a page-down flip without touch: a drag starts at page rect 2's left edge, centered
     * vertically when point is null, and after blocking the caller for 50 ms ends with a velocity
     * whose sign equals the drag sign, so the flip completes. mOnFinish is set after onDragStart
     * because that call clears it. The caller's point has its x overwritten.
     */
    public void pageDownSmoothly(PointF point, Runnable finishRun, Runnable stateRun){
        RectF page_rect = mRenderer.getPageRect(2);
        if(point == null){
            point = new PointF();
            point.y = page_rect.centerY();
        }
        point.x = page_rect.left;
        onDragStart(point, CurlDirection.PAGE_DOWN );
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ignore) {}
        mOnFinish = finishRun;
        onDragEnd(point, new PointF(mDragStartDir, 0));
    }

    /**
     * Same flip as pageDownSmoothly but for PAGE_UP and with a 75 ms pause.
     */
    public void pageUpSmoothly(PointF point, Runnable finshRun, Runnable updateRun) {

        RectF page_rect = mRenderer.getPageRect(2);
        if(point == null){
            point = new PointF();
            point.y = page_rect.centerY();
        }
        point.x = page_rect.left;
        onDragStart(point, CurlDirection.PAGE_UP );
        try {
            Thread.sleep(75L);
        } catch (InterruptedException ignore) {}
        mOnFinish = finshRun;
        onDragEnd(point, new PointF(mDragStartDir, 0));
    }



    /**
     * Rebuilds all three meshes at the new quality and gives each a texture; an equal value does
     * nothing. The new meshes are not added to the renderer until the next onDragStart.
     */
    public void setAnimationQuality(int quality) {
        if (mQuality != quality) {
            mQuality = quality;
            mRenderer.destroyCurlMesh(mMeshLeft);
            mRenderer.destroyCurlMesh(mMeshCurl);
            mRenderer.destroyCurlMesh(mMeshRight);
            mMeshLeft = new CurlMesh(mQuality);
            mMeshCurl = new CurlMesh(mQuality);
            mMeshRight = new CurlMesh(mQuality);
            mMeshLeft.setTexture();
            mMeshCurl.setTexture();
            mMeshRight.setTexture();
        }
    }

    public void setColorScale(float fR, float fG, float fB){
        mScaleR = fR;
        mScaleG = fG;
        mScaleB = fB;
    }

    /**
     * Takes effect at the next onDragStart, which reads the anchor to choose pages.
     */
    public void setCurrentPageAnchor(final CurlAnchor cur){
        mAnchor = cur;
    }

    public void setPageProvider(PageProvider PageProvider) {
        mPageProvider = PageProvider;
    }

    /**
     * Read in onDragStart and on every frame by setCurlPos and updateCurlPos, so a change during a
     * drag alters how the current curl is clamped.
     */
    public void setRtlMode(boolean rtl_mode){
        mRtlMode = rtl_mode;
    }

    public void setViewMode(CurlViewMode viewMode){
        mViewMode=viewMode;
    }

}
