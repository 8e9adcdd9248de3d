/*
 * Base type for objects that present one user-guide step in a given Context. Subclasses implement
 * show and the GuideListener callbacks.
 */
package app.ui.welcome;

import android.content.Context;

import app.reader.main.ui.welcome.UserGuides.UserGuideStep;
import framework.page.GuideListener;

public abstract class UserGuideDisplayer implements GuideListener {

    public abstract void show(Context context, UserGuideStep guide);
}
