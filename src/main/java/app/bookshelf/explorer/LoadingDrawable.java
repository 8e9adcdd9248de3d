/*
 * Combines a static background and an animated arrow into one Drawable that can be started and
 * stopped. Bounds, alpha and colour filter are passed to both parts, while size and level come
 * from the background alone. The arrow's callback forwards frame invalidation and scheduling to
 * this drawable's own callback, so the arrow animates through whatever view hosts this drawable.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import app.main.reader.util.DisplaySettings;
import app.reader.res.AppResources;

/**
 * 책 업로드 배경과 화살표 애니메이션을 함께 그리는 Drawable이다.
 */
public class LoadingDrawable extends Drawable implements Animatable {

    // ---- 기본 요소를 정의한다 ----
    private final Context context;
    
    // ---- 그리기 요소 정의 ----
    private final Drawable background;
    /**
     * Created from a resource and cast to AnimationDrawable, so that resource has to be an
     * animation list.
     */
    private final AnimationDrawable arrow;
    
    // 생성자
    public LoadingDrawable( Context context ) {
        this.context = context;
        
        background = this.context.getResources().getDrawable(
                AppResources.DrawableIds.bookshelf__shared__book_upload_background );
        arrow = ( AnimationDrawable )this.context.getResources().getDrawable(
                AppResources.DrawableIds.bookshelf__shared__book_upload_arrow );
        // Without this callback the arrow's frame changes would not reach the host view and the
        // animation would not be redrawn.
        arrow.setCallback( callback );
    }
    
    @Override
    public void draw( Canvas canvas ) {
        // Nothing is drawn while DisplaySettings reports drawing as suppressed.
        if( DisplaySettings.isDrawSuppressed() ) return;
        // The background is drawn first so the arrow sits on top of it.
        background.draw( canvas );
        arrow.draw( canvas );
    }

    @Override
    public int getIntrinsicHeight() {
        return background.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return background.getIntrinsicWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isRunning() {
        return arrow.isRunning();
    }
    
    @Override
    protected void onBoundsChange( Rect bounds ) {
        background.setBounds( bounds );
        arrow.setBounds( bounds );
    }

    @Override
    protected boolean onLevelChange( int level ) {
        // Only the background reacts to level, and its result tells the framework whether a redraw
        // is needed.
        return background.setLevel( level );
    }
    
    @Override
    public void setAlpha( int alpha ) {
        background.setAlpha( alpha );
        arrow.setAlpha( alpha );
    }

    @Override
    public void setColorFilter( ColorFilter cf ) {
        background.setColorFilter( cf );
        arrow.setColorFilter( cf );
    }

    @Override
    public void start() {
        if( !arrow.isRunning() ) arrow.start();
    }

    @Override
    public void stop() {
        if( arrow.isRunning() ) {
            // setVisible with restart set to true resets the animation to its first frame before
            // stopping, so it shows that frame while stopped.
            arrow.setVisible( true, true );
            arrow.stop();
        }
    }

    /**
     * Forwards the arrow's requests to this drawable's own invalidate and schedule methods, which
     * pass them on to its host.
     */
    private Drawable.Callback callback = new Drawable.Callback() {

        @Override
        public void invalidateDrawable( Drawable who ) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable( Drawable who, Runnable what, long when ) {
            scheduleSelf( what, when );
        }

        @Override
        public void unscheduleDrawable( Drawable who, Runnable what ) {
            unscheduleSelf( what );
        }
    };
}
