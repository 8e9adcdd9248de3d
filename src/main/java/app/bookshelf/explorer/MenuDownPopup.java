/*
 * Shows a drop-down menu over a dark backdrop as a popup that fades out when it closes. The root
 * frame swallows every touch until a caller marks the menu visible with setMenuVisible(true), and
 * again once closing starts. A tap on the root calls requestBack unless setCancelable(false) was
 * used. onBack first closes any popup stacked on this one, otherwise it fades the content and then
 * detaches, and detaching runs the dismiss callback. Steps queued with runAfterActive wait until
 * the popup becomes active.
 */
package app.bookshelf.explorer;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import app.res.R;
import app.ui.swipeback.BasePopup;

public class MenuDownPopup extends BasePopup {

    private final FrameLayout menuView;
    private final View darkBackground;
    /**
     * Starts false and is only changed by callers; while it is false, touches are swallowed and
     * onBack consumes back without closing.
     */
    private boolean menuVisible = false;
    /**
     * Set when onBack starts the fade and never reset, so the popup stays non-interactive until it
     * detaches.
     */
    private boolean closing = false;
    private boolean cancelable = true;
    private Runnable dismissCallback;
    /**
     * Steps queued by runAfterActive before activation; onActive drains them.
     */
    private final java.util.List<Runnable> afterActive = new java.util.ArrayList<>();

    public MenuDownPopup(PageHost parent) {
        super(parent);

        FrameLayout rootView = new FrameLayout(getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Swallow touches until the menu is shown, and while it is closing.
                if (!canInteract()) {
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        setContentView(rootView);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.bookshelf__menu_down_view, rootView, true);

        menuView = (FrameLayout) findViewById(R.id.bookshelf__menu_down_view__menu);
        darkBackground = findViewById(R.id.bookshelf__menu_down_view__dark_bg);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cancelable) {
                    return;
                }
                // cancelable gates only this root tap; onBack itself does not check it.
                requestBack();
            }
        });
    }

    private boolean canInteract() {
        return menuVisible && !closing;
    }

    public View getMenuView() {
        return menuView;
    }

    public void setMenuTopMargin(int top) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)menuView.getLayoutParams();
        layoutParams.topMargin = top;
        menuView.setLayoutParams(layoutParams);
    }

    /**
     * Each child takes the menu's full width and its own height; as in any FrameLayout, several
     * children overlap rather than stack vertically.
     */
    public void addMenuContent(View subView) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        menuView.addView(subView, layoutParams);
    }

    public void setDismissCallback(Runnable callback) {
        dismissCallback = callback;
    }

    public void setMenuVisible(boolean b) {
        this.menuVisible = b;
    }

    public View getDarkBackground() {
        return darkBackground;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public Runnable getDismissCallback() {
        return dismissCallback;
    }

    /**
     * The value is the menu's top margin, the same field that setMenuTopMargin and
     * setContentTopPadding write.
     */
    public int getContentTopPadding() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)menuView.getLayoutParams();
        return lp.topMargin;
    }

    @Override
    protected boolean onBack() {
        // A stacked child popup is closed first and its result returned, so this menu stays open.
        if (getPopupCount() > 0) {
            return getTopPopup().requestDetach();
        }
        // Back is consumed without closing while the menu is not yet visible or is already fading,
        // so repeated back presses never start a second fade.
        if (!canInteract()) {
            return true;
        }
        closing = true;
        // Fades the whole content from opaque to transparent; detaching waits for the fade to end,
        // and the detach then fires the dismiss callback.
        DisplayUtils.fadeView(getContentView(), 1.0f, 0.0f,
                DisplayUtils.getAnimDuration(0),
                true, new Runnable() {
                    @Override
                    public void run() {
                        requestDetach();
                    }
                });
        return true;
    }

    @Override
    protected void onDetachFromStub() {
        // The base detach runs before the callback, so the callback sees the popup already
        // detached.
        super.onDetachFromStub();
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    /** Runs the step once the menu is active (at once when it already is). */
    public void runAfterActive(Runnable step) {
        if (isActive()) {
            step.run();
        } else {
            afterActive.add(step);
        }
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // The queue is copied and cleared before any step runs, so the loop is unaffected if a
        // step calls runAfterActive; steps run in the order they were queued.
        java.util.List<Runnable> steps = new java.util.ArrayList<>(afterActive);
        afterActive.clear();
        for (Runnable step : steps) {
            step.run();
        }
    }

    public void setContentTopPadding(int padding) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)menuView.getLayoutParams();
        lp.topMargin = padding;
        menuView.setLayoutParams(lp);
    }

    /**
     * Only width and height are copied from params; margins, including the top margin, keep their
     * values.
     */
    public void setMainViewLayoutParams(ViewGroup.LayoutParams params) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)menuView.getLayoutParams();
        lp.width = params.width;
        lp.height = params.height;
        menuView.setLayoutParams(lp);
    }
}
