/*
 * Supplies the page transition animations for a slide controller: an outgoing page moves from its
 * place to one full width to the right, an incoming page moves from one width right back into
 * place, and any other direction uses the superclass animation.
 */
package app.ui.swipeback;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import framework.page.PageHost;

/* Pages enter from the right edge and leave towards it, like a horizontal back slide.
*/
public class HorizontalSlideController extends SlideController
{
    public HorizontalSlideController(PageHost page)
    {
        super(page);
    }

    @Override
    protected Animation createAnimation(SlideController.AnimationDirection animationdirection, SlideController.SlidePage slidepage)
    {
    	Animation animation;
        switch(animationdirection)
        {
        	case OUT:
        	{
        		// Type 1 is Animation.RELATIVE_TO_SELF, so 1.0 means the page's own width; y stays
        		// at 0.
        		animation = new TranslateAnimation(1, 0.0F, 1, 1.0F, 1, 0.0F, 1, 0.0F);
        		break;
        	}
        	
        	case IN:
        	{
        		animation = new TranslateAnimation(1, 1.0F, 1, 0.0F, 1, 0.0F, 1, 0.0F);
        		break;
        	}
        	
        	default:
        	{
        		animation = super.createAnimation(animationdirection, slidepage);
        		break;
        	}
        }
        return animation;
    }
}
