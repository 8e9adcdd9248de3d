package app.reader.core.ui.reading;

import android.view.Gravity;

/**
 * How the reading view's ad dialogs sit on the screen: at the bottom, over a dimmed page.
 */
public class AdDialogStyle {
    public int gravity = Gravity.BOTTOM;
    /**
     * The share of darkening over the page, from 0 for none to 1 for full.
     */
    public float dimAmount = 0.5f;
}
