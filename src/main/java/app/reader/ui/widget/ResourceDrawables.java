package app.reader.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/** The app's drawables by id; an id the resources do not hold gives null. */
public final class ResourceDrawables {
    private ResourceDrawables() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        try {
            // This overload with a theme resolves theme attributes and needs API 21 or later.
            return context.getResources().getDrawable(resId, context.getTheme());
        } catch (Resources.NotFoundException e) {
            // A missing id is reported as null rather than thrown.
            return null;
        }
    }
}
