/*
 * Contract for reading-guide providers: build a tip view for a user-guide step, and react to a
 * triggered step with a boolean answer.
 */
package app.ui.welcome;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.reader.main.ui.welcome.UserGuides.UserGuideStep;

public interface GuideProvider {
    View createGuideView(ViewGroup container, UserGuideStep step);

    boolean handleGuideTrigger(Context context, UserGuideStep step);
}
