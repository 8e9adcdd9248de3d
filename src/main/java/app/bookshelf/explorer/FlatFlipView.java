/*
 * A FlipView whose flip curve never scales pages and reports one more page than the base curve,
 * with createState using that same curve type.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.util.AttributeSet;

import app.reader.ui.widget.FlipView;
import app.main.core.ui.PageFlip;

/**
 * 페이지 스케일을 1로 고정한 FlipView이다.
 */
public class FlatFlipView extends FlipView {

    public FlatFlipView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }
    
    @Override
    protected PageFlip.FlipState createState() {
        return createCurve();
    }
    
    @Override
    protected FlipCurve createCurve() {
        return new FlipCurve() {

            @Override
            protected float scaleFor( float position ) {
                // Scale stays at 1 for every flip position, so pages keep full size while moving.
                return 1.0f;
            }
            
            @Override
            protected int pageCount() {
                // Reports one page more than the base curve counts.
                return super.pageCount() + 1;
            }
            
        };
    }
    
}
