package app.bookshelf.explorer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import app.book.model.DbRecord;
import app.book.model.ShelfCategory;

/**
 * The layer over the shelf's grid that animates a dropped book: dropped on a book, the two become a
 * category in the book's place; dropped on a category, it goes first in it. Each step curls the
 * grid's view ({@link PageCurlView}) from the point it starts at, then changes the adapter.
 */
public class PageTurnView extends FrameLayout {
    /** Hears the end of a turn. */
    public interface Listener {
        void onEnd();
    }

    /** Told once a turn that was asked to report its end has ended. */
    public interface Animator {
        void onFinish();
    }

    final BookshelfAdapter adapter;
    final PageCurlView curlView;
    final AnimationHelper helper;
    Listener listener;
    Animator animator;

    public PageTurnView(Context context, BookshelfAdapter adapter) {
        super(context);
        this.adapter = adapter;
        this.curlView = new PageCurlView(context);
        this.helper = new AnimationHelper(this);
        addView(curlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setAnimator(Animator animator) {
        this.animator = animator;
    }

    /** Whether a turn runs now. */
    public boolean isRunning() {
        return helper.running;
    }

    /** The book dropped on the book at the index: the two become one category there (the category to). */
    public void mergeItems(DbRecord from, DbRecord to, int index) {
        // Index and running are set before the step is posted, so isRunning is true at once.
        helper.index = index;
        helper.running = true;
        post(new MergeItemsRunnable(helper, from, to, index));
    }

    /** The record dropped on the category: it goes first in it. */
    public void moveToCategory(ShelfCategory category, DbRecord record) {
        // Unlike a merge, running is left for the posted step to set.
        post(new MoveToCategoryRunnable(helper, category, record));
    }

    /** Ends a turn: the end action, the listener, and the animator when asked. */
    void finish(Runnable onEnd, boolean notifyEnd) {
        // Posted, so the end runs after the current step has returned.
        post(new FinishTurnRunnable(this, onEnd, notifyEnd));
    }

    /** A curl's time: it has ended once its duration has passed, drawn or not. */
    static final class Curl extends AlphaAnimation {
        Curl(long duration) {
            super(0f, 1f);
            setDuration(duration);
            // The clock starts at construction, not at the first draw.
            setStartTime(AnimationUtils.currentAnimationTimeMillis());
        }

        @Override
        public boolean hasEnded() {
            return AnimationUtils.currentAnimationTimeMillis() >= getStartTime() + getDuration();
        }

        float progress() {
            long d = getDuration();
            // A zero or negative duration counts as done. For example, 300 ms into 1200 gives
            // 0.25; the value never passes 1.
            return d <= 0 ? 1f : Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - getStartTime()) / (float) d);
        }
    }

    /** The view that curls: its first child (the grid's picture) shown inside the curl's reach. */
    class PageCurlView extends FrameLayout {
        /**
         * Starts with a zero-length curl, which counts as ended from the start.
         */
        Curl scroller = new Curl(0);
        Runnable pendingAction;
        final Rect clip = new Rect();
        private final PointF curlPoint = new PointF();

        PageCurlView(Context context) {
            super(context);
            // A FrameLayout skips onDraw unless this is cleared, and the clip would then never
            // grow.
            setWillNotDraw(false);
        }

        /** Where the curl starts. */
        void setCurlPoint(PointF point) {
            curlPoint.set(point);
            // The clip starts as an empty rect at the point.
            clip.set((int) point.x, (int) point.y, (int) point.x, (int) point.y);
        }

        /** Curls over the duration, then runs the action. */
        void curl(long duration, Runnable action) {
            // A new curl replaces any action still pending from the one before.
            pendingAction = action;
            scroller = new Curl(duration);
            // CurlRedrawRunnable invalidates child 0, so there must be one.
            if (getChildCount() == 0) {
                addView(new FrameLayout(getContext()));
            }
            post(new CurlRedrawRunnable(this));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float progress = scroller.progress();
            // The reach grows toward the farther edge, so at progress 1 the clip covers the whole
            // view. For example, width 400 and x 100 give reachX 300 at the end, a clip from -200
            // to 400.
            int reachX = (int) (Math.max(curlPoint.x, getWidth() - curlPoint.x) * progress);
            int reachY = (int) (Math.max(curlPoint.y, getHeight() - curlPoint.y) * progress);
            clip.set((int) curlPoint.x - reachX, (int) curlPoint.y - reachY, (int) curlPoint.x + reachX, (int) curlPoint.y + reachY);
        }
    }

    /** The steps of a turn over the adapter. */
    class AnimationHelper {
        final PageTurnView turnView;
        boolean running;
        BookshelfAdapter adapter;
        int index;
        int offsetX;
        int offsetY;
        final PageCurlView curl;

        AnimationHelper(PageTurnView turnView) {
            this.turnView = turnView;
            this.adapter = turnView.adapter;
            this.curl = turnView.curlView;
        }

        void runStep(long duration, Runnable step) {
            curl.curl(duration, step);
        }

        /** The step changed the adapter: views are reused again and the turn ends. */
        void onStepDone(boolean notifyEnd) {
            // Cleared first, so the end posted below finds no turn running.
            running = false;
            adapter.setDisableReuse(index, false);
            turnView.finish(null, notifyEnd);
        }
    }
}
