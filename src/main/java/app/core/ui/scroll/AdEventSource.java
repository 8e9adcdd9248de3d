package app.core.ui.scroll;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

/**
 * The app's dialog: it tells its own listeners, with itself, when it closes, and its subclasses
 * when it shows, is cancelled, is dismissed or hears back (they may keep it). Its content may
 * animate in.
 */
public class AdEventSource extends Dialog {
    /**
     * These listeners get the dialog itself, not a DialogInterface.
     */
    public interface OnDismissListener {
        void onDismiss(AdEventSource source);
    }

    public interface OnShowListener {
        void onShow(AdEventSource source);
    }

    public interface OnCancelListener {
        void onCancel(AdEventSource source);
    }

    private View contentView = null;
    private int enterAnimation = 0;
    private int exitAnimation = 0;
    /**
     * Back cancels the dialog unless this is turned off.
     */
    private boolean cancelOnBack = true;

    public AdEventSource(Context context) {
        super(context);
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        // A new wrapper replaces the earlier listener; null clears it.
        super.setOnDismissListener(listener == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(AdEventSource.this);
            }
        });
    }

    public void setOnShowListener(final OnShowListener listener) {
        super.setOnShowListener(listener == null ? null : new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                listener.onShow(AdEventSource.this);
            }
        });
    }

    /** Shows the dialog; the listener hears when it is cancelled (back, or a touch outside). */
    public void open(final OnCancelListener listener) {
        // Set on each open, so a null listener clears the one from an earlier open.
        setOnCancelListener(listener == null ? null : new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel(AdEventSource.this);
            }
        });
        show();
    }

    @Override
    public void setContentView(int layoutResID) {
        // On a tablet the layout is inflated here and passed to setContentView(View), so it gets
        // the frame; with no parent given, its root's layout params are dropped.
        if (com.duokan.reader.ReaderEnv.get().forHd()) {
            setContentView(android.view.LayoutInflater.from(getContext()).inflate(layoutResID, null));
            return;
        }
        super.setContentView(layoutResID);
        // The layout's root: the first child of the window's content frame.
        contentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    /** On a tablet the content sits in a frame: a dialog may size and place it there. */
    protected void initHdContent(android.widget.FrameLayout container, android.widget.FrameLayout.LayoutParams params) {
    }

    public void setContentBackgroundColor(int color) {
        // contentView is null until a setContentView call; before that this throws.
        contentView.setBackgroundColor(color);
    }

    @Override
    public void setContentView(View view) {
        if (com.duokan.reader.ReaderEnv.get().forHd()) {
            android.widget.FrameLayout frame = new android.widget.FrameLayout(getContext());
            android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The subclass may change the params before the view is added with them.
            initHdContent(frame, params);
            frame.addView(view, params);
            super.setContentView(frame);
        } else {
            super.setContentView(view);
        }
        // The view itself, not the tablet frame, so animations and background land on the content.
        contentView = view;
    }

    public View getContentView() {
        return contentView;
    }

    /** The activity that the dialog shows over, or null. */
    public android.app.Activity getActivity() {
        // Unwraps base contexts until an Activity; null when the chain ends without one, as with
        // an application context.
        for (Context c = getContext(); c instanceof android.content.ContextWrapper;
                c = ((android.content.ContextWrapper) c).getBaseContext()) {
            if (c instanceof android.app.Activity) {
                return (android.app.Activity) c;
            }
        }
        return null;
    }

    public View getDecorView() {
        return getWindow().getDecorView();
    }

    /** Where the window sits on the screen (a {@link android.view.Gravity}). */
    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    public void setDimAmount(float amount) {
        getWindow().setDimAmount(amount);
    }

    /** Whether the window shrinks to leave the soft keyboard room, rather than slide under it. */
    public void setResizeForSoftInput(boolean resize) {
        getWindow().setSoftInputMode(resize ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    public void setEnterAnimation(int animation) {
        enterAnimation = animation;
    }

    public void setExitAnimation(int animation) {
        exitAnimation = animation;
    }

    public void setCancelOnBack(boolean cancel) {
        cancelOnBack = cancel;
    }

    public void setCancelOnTouchOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 0 means no animation; nothing runs before content is set.
        if (contentView != null && enterAnimation != 0) {
            contentView.startAnimation(AnimationUtils.loadAnimation(getContext(), enterAnimation));
        }
        // onShow runs on every start of the dialog.
        onShow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (contentView != null && exitAnimation != 0) {
            contentView.startAnimation(AnimationUtils.loadAnimation(getContext(), exitAnimation));
        }
        // onDismiss runs on every stop of the dialog.
        onDismiss();
    }

    @Override
    public void cancel() {
        // The subclass hook runs before Dialog's cancel, so before the cancel listener and the
        // dismiss.
        onCancel();
        super.cancel();
    }

    @Override
    public void onBackPressed() {
        // The subclass sees back first; when it doesn't use it and cancelOnBack is off, back does
        // nothing.
        if (!onBack() && cancelOnBack) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View decor = getWindow().getDecorView();
        // A down outside the decor's bounds counts too: with a decor 400 wide, x = -5 or x = 410
        // is outside.
        boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE
                || (event.getAction() == MotionEvent.ACTION_DOWN && (event.getX() < 0 || event.getY() < 0
                || event.getX() > decor.getWidth() || event.getY() > decor.getHeight()));
        // Only a used touch stops here; otherwise Dialog handles it, and may cancel when set to
        // cancel on a touch outside.
        if (outside && onTouchOutside()) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** A touch outside the dialog; true when the subclass used it. */
    protected boolean onTouchOutside() {
        return false;
    }

    /** Back on the dialog; true when the subclass used it. */
    protected boolean onBack() {
        return false;
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    protected void onCancel() {
    }
}
