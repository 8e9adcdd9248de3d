package app.ui.welcome;

import android.content.Context;

import userguide.UserGuideStep;
import app.core.base.guide.GuideListener;

public abstract class UserGuideDisplayer implements GuideListener {

    public abstract void show(Context context, UserGuideStep guide);
}
