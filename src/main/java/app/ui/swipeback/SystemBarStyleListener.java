/*
 * Callback contract for choosing the status bar style and the navigation bar color and mode, each
 * from an AutoPayEvent.
 */
package app.ui.swipeback;

import app.reader.common.event.AutoPayEvent;

public interface SystemBarStyleListener
{

    public abstract void chooseNavigationBarColor(AutoPayEvent autopayevent);

    public abstract void chooseNavigationBarMode(AutoPayEvent autopayevent);

    public abstract void chooseStatusBarStyle(AutoPayEvent autopayevent);
}
