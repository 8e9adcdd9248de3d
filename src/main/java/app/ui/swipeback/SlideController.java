package app.ui.swipeback;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

import app.core.ui.scroll.DisplayUtils;
import app.reader.core.shared.ui.SwipeBackPage;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * A stack of pages: the first is the root, each pushed page shows over the ones below it and back
 * takes the top one away. Each page sits in a frame (SlideFrame) that hands its touches to
 * the swipe handler, so that a swipe to the right takes a {@link SwipeBackPage} away too.
 * The frames and the swipe handler's listeners and slide animation (SwipeReleaseListener,
 * SwipeDragListener, SwipeStartListener, SettleEndListener, SlideProgressAnimation) reach in
 * through its static helpers.
 */
public class SlideController extends BasePage {
    public enum AnimationDirection {
        IN, OUT
    }

    /** A page of the stack and the frame that it shows in. */
    public static class SlidePage {
        private final BasePage page;
        private final FrameLayout frame;

        SlidePage(BasePage page, FrameLayout frame) {
            this.page = page;
            this.frame = frame;
        }

        public BasePage getPage() {
            return page;
        }

        public View getContentView() {
            return frame;
        }
    }

    /** Ends a page's slide: a page that went out leaves the stack, one that came in may hide the one below. */
    private final class SlideEnd implements Animation.AnimationListener {
        private final SlidePage page;
        private final AnimationDirection direction;
        private final Runnable onDone;

        SlideEnd(SlidePage page, AnimationDirection direction, Runnable onDone) {
            this.page = page;
            this.direction = direction;
            this.onDone = onDone;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (direction == AnimationDirection.OUT) {
                remove(page);
            } else {
                hideCovered();
            }
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    private final FrameLayout stackView;
    private final SwipeTouchHandler swipeHandler;
    private final ArrayList<SlidePage> pages = new ArrayList<>();
    /**
     * Set through setSkipNextAnimation and cleared by the next detach that reaches the end of
     * onRequestDetach, so it covers one detach only.
     */
    private boolean skipNextAnimation = false;
    /**
     * onBack pops only while the depth over the root exceeds this, so 0 lets back pop every page
     * down to the root.
     */
    private int minStackDepth = 0;

    public SlideController(PageHost page) {
        super(page);
        stackView = new FrameLayout(getContext());
        swipeHandler = new SwipeTouchHandler(this);
        setContentView(stackView);
    }

    /**
     * The frames and swipe listeners reach the controller's private state only through these
     * static helpers.
     */
    static SwipeTouchHandler getSwipeHandler(SlideController controller) {
        return controller.swipeHandler;
    }

    static void setSkipNextAnimation(SlideController controller, boolean skip) {
        controller.skipNextAnimation = skip;
    }

    /**
     * Does nothing on an empty stack.
     */
    static void detachTopPage(SlideController controller) {
        SlidePage top = controller.currentPage();
        if (top != null) {
            top.getPage().requestDetach();
        }
    }

    static int getMinStackDepth(SlideController controller) {
        return controller.minStackDepth;
    }

    /** The base's own animation: a fade in or out. */
    protected Animation createAnimation(AnimationDirection direction, SlidePage page) {
        return direction == AnimationDirection.IN ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
    }

    public void pushPage(BasePage page) {
        pushPage(page, false, null);
    }

    public void pushPageSmoothly(BasePage page, Runnable onDone) {
        pushPage(page, true, onDone);
    }

    /**
     * If addSubController refuses the page, nothing changes and onDone never runs.
     */
    private void pushPage(BasePage page, boolean smoothly, Runnable onDone) {
        if (!addSubController(page)) {
            return;
        }
        FrameLayout frame = new SlideFrame(this, getContext(), swipeHandler);
        frame.addView(page.getContentView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SlidePage slidePage = new SlidePage(page, frame);
        // Taken before the add, so this is the page that was on top.
        SlidePage below = currentPage();
        pages.add(slidePage);
        stackView.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page below is deactivated before the new one is activated.
        if (below != null) {
            deactivate(below.getPage());
        }
        activate(page);
        // The first page of an empty stack is never animated, since nothing shows through under
        // it.
        if (smoothly && below != null) {
            animate(slidePage, AnimationDirection.IN, onDone);
        } else {
            hideCovered();
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /** The top page leaves; the root stays. */
    public boolean popPage() {
        SlidePage top = currentPage();
        return top != null && onRequestDetach(top.getPage());
    }

    @Override
    protected boolean onRequestDetach(BasePage sub) {
        SlidePage page = find(sub);
        // An unknown page and the root (index 0) are never detached.
        if (page == null || pages.indexOf(page) == 0) {
            return false;
        }
        // A page under the top is removed at once, with no animation.
        if (page == currentPage()) {
            // The page is on top and not the root, so the stack holds at least two pages here.
            SlidePage below = pages.get(pages.size() - 2);
            // The page below is shown before the fade-out starts, so it shows through as the top
            // page fades.
            below.getContentView().setVisibility(View.VISIBLE);
            deactivate(sub);
            activate(below.getPage());
            if (!skipNextAnimation) {
                animate(page, AnimationDirection.OUT, null);
                return true;
            }
        }
        // Reached on every detach that does not animate, so the skip flag never outlives one
        // detach.
        skipNextAnimation = false;
        remove(page);
        return true;
    }

    @Override
    protected boolean onBack() {
        // Also false on the root alone, so the host handles back then.
        return stackDepth() > minStackDepth && popPage();
    }

    public SlidePage currentPage() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public BasePage currentBasePage() {
        SlidePage page = currentPage();
        return page == null ? null : page.getPage();
    }

    /** How many pages stand over the root. */
    public int stackDepth() {
        // 0 both for an empty stack and for the root alone.
        return Math.max(0, pages.size() - 1);
    }

    /** Whether the user may swipe the page away: a {@link SwipeBackPage} over another page. */
    public boolean canSlideTo(SlidePage page) {
        // The root and unknown pages (index 0 or -1) can never be swiped away.
        return page != null && pages.indexOf(page) > 0 && page.getPage() instanceof SwipeBackPage;
    }

    /** How far the page has slid out, as a part of its width: the page below shows meanwhile. */
    public void setSlideProgress(SlidePage page, float progress) {
        int index = pages.indexOf(page);
        // Nothing changes for the root or for an unknown page. At progress 0 the page below is
        // hidden again.
        if (index > 0) {
            pages.get(index - 1).getContentView().setVisibility(progress > 0f ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void animate(SlidePage page, AnimationDirection direction, Runnable onDone) {
        Animation animation = createAnimation(direction, page);
        animation.setDuration(DisplayUtils.getAnimDuration(1));
        // For OUT, the faded state is kept until remove clears the animation, so the page does not
        // flash back before it leaves.
        animation.setFillAfter(direction == AnimationDirection.OUT);
        animation.setAnimationListener(new SlideEnd(page, direction, onDone));
        page.getContentView().startAnimation(animation);
    }

    /**
     * Matches by identity, not equals.
     */
    private SlidePage find(BasePage page) {
        for (SlidePage slidePage : pages) {
            if (slidePage.getPage() == page) {
                return slidePage;
            }
        }
        return null;
    }

    private void remove(SlidePage page) {
        // A page that is already gone is ignored, so a late animation end cannot remove it twice.
        if (!pages.remove(page)) {
            return;
        }
        // Drops a kept fill-after fade before the frame is taken down.
        page.getContentView().clearAnimation();
        ((ViewGroup) page.getContentView()).removeView(page.getPage().getContentView());
        stackView.removeView(page.getContentView());
        removeSubController(page.getPage());
        SlidePage top = currentPage();
        if (top != null) {
            // The new top is made visible and activated again, even if it already was.
            top.getContentView().setVisibility(View.VISIBLE);
            activate(top.getPage());
        }
    }

    /** Pages under the top one do not draw. */
    private void hideCovered() {
        for (int i = 0; i < pages.size(); i++) {
            // Only the last page stays visible.
            pages.get(i).getContentView().setVisibility(i == pages.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
