package app.reader.core.ui.reading;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import app.reader.res.AppResources;

/**
 * The custom theme's button among the swatches: a tap takes the custom theme, a long press edits
 * it. Its label's size lies between the reader's smallest and largest zoom.
 */
public class CustomThemeButton extends TextView {
    public CustomThemeButton(Context context, int minZoom, int maxZoom) {
        super(context);
        setText(AppResources.StringRes.reading__reading_options_view__custom_theme);
        setGravity(Gravity.CENTER);
        // Clamps 14 into the zoom range: a smallest zoom of 16 gives 16; if the smallest exceeds
        // the largest, the smallest wins.
        setTextSize(Math.max(minZoom, Math.min(maxZoom, 14)));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A null typeface keeps the default family and only switches the weight.
        setTypeface(null, selected ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
    }
}
