/*
 * A popup that consumes the back key and closes itself by sliding its content and fading its
 * background, then detaches when the content animation ends. The opened and closing flags let the
 * close start only once, and child popups are closed first.
 */
package app.bookshelf.explorer;

import android.view.View;
import android.widget.FrameLayout;

import app.core.ui.scroll.DisplayUtils;
import app.ui.swipeback.BasePopup;

public class FadingPopup extends BasePopup {
    private FrameLayout contentView;
    private View backgroundView;
    private Runnable detachListener;
    /**
     * Set through setOpened; back starts no close until it is true.
     */
    protected boolean opened;
    protected boolean closing;

    private boolean canClose() {
        return this.opened && !this.closing;
    }

    public View getContentView() {
        return this.contentView;
    }

    public void setOpened(boolean value) {
        this.opened = value;
    }

    public View getBackgroundView() {
        return this.backgroundView;
    }

    @Override
    protected boolean onBack() {
        // Back goes to the top child popup first, and that popup's detach result is returned.
        if (getPopupCount() > 0) {
            return getTopPopup().requestDetach();
        }
        // Back is consumed even when no close can start, so it does not reach what lies beneath
        // while opening or already closing.
        if (!canClose()) {
            return true;
        }
        this.closing = true;
        // Slide the content out and fade the background; detach once the content animation ends.
        DisplayUtils.animateTranslation(getContentView(), 0.0f, 0.0f, 0.0f, 1.0f, DisplayUtils.getAnimDuration(0), true, new Runnable() {
            @Override
            public void run() {
                FadingPopup.this.requestDetach();
            }
        });
        DisplayUtils.fadeView(getBackgroundView(), 1.0f, 0.0f, DisplayUtils.getAnimDuration(0), true, null);
        return true;
    }

    @Override
    protected void onDetachFromStub() {
        // The detach listener runs after the base class has finished its own detach work.
        super.onDetachFromStub();
        if (this.detachListener != null) {
            this.detachListener.run();
        }
    }

    protected FadingPopup() {
        super(null);
    }
}
