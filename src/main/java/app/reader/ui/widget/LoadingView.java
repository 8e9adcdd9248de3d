package app.reader.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.reader.res.AppResources;

/**
 * Covers content that is still loading: a spinning wheel on a plain background, dark for comics.
 */
public class LoadingView extends FrameLayout {
    public enum Kind {
        PAGE, COMIC
    }

    public LoadingView(Context context) {
        super(context);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Defaults to PAGE, so a view whose kind is never set shows the page colour.
        setKind(Kind.PAGE);
    }

    public void setKind(Kind kind) {
        // Any kind but COMIC gets the page colour.
        setBackgroundColor(getResources().getColor(kind == Kind.COMIC
                ? AppResources.ColorRes.general__loading_view__comic : AppResources.ColorRes.general__loading_view__page));
    }
}
