/*
 * Maps each user-guide step to its prompt string and finger drawable. It also keeps a per-step
 * shown flag in the USER_GUIDE private preferences, keyed by the enum constant's name. Lookups
 * need a Context for resources, and every flag write is committed straight away.
 */
package app.ui.welcome;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.duokan.reader.ReaderEnv;

import app.reader.main.ui.welcome.UserGuides.UserGuideStep;
import app.reader.res.AppResources;

public class UserGuideHelper {

    /**
     * Steps without a case return an empty string. A null step throws NullPointerException, since
     * switching on a null enum does.
     */
    public String getGuideText(Context context, UserGuideStep step) {
        switch (step) {
            case CREATE_BOOK_CATEGORY:
                return context.getString(AppResources.StringRes.user_guide__create_book_category);
            case DO_BOOK_MARK:
                return context.getString(AppResources.StringRes.user_guide__do_book_mark);
            case SHOW_BOOK_NAVIGATION:
                return context.getString(AppResources.StringRes.user_guide__show_book_navigation);
            case SEEK_READING_BRIGHTNESS:
                return context.getString(AppResources.StringRes.user_guide__seek_reading_brightness);
            case READING_SHOW_OPTION:
                return context.getString(AppResources.StringRes.user_guide__reading_show_option);
            case READING_FAST_OPERATION:
                return context.getString(AppResources.StringRes.user_guide__reading_fast_operation);
            case READING_SHOW_CARTOON:
                return context.getString(AppResources.StringRes.user_guide__reading_show_cartoon);
            default:
                return "";
        }
    }

    /**
     * Steps without a case return null, so callers must handle a missing drawable.
     * READING_SHOW_OPTION and READING_SHOW_CARTOON share finger_05, and READING_FAST_OPERATION
     * uses finger_01.
     */
    public Drawable getGuideDrawable(Context context, UserGuideStep step) {

        switch (step) {
            case CREATE_BOOK_CATEGORY:
                return context.getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_00);
            case DO_BOOK_MARK:
                return context.getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_02);
            case SHOW_BOOK_NAVIGATION:
                return context.getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_03);
            case SEEK_READING_BRIGHTNESS:
                return context.getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_04);
            case READING_SHOW_OPTION:
                return context.getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_05);
            case READING_FAST_OPERATION:
                return context.getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_01);
            case READING_SHOW_CARTOON:
                return context.getResources().getDrawable(AppResources.DrawableIds.guide__shared__finger_05);
            default:
                return null;
        }
    }

    /**
     * Committing right after the write stores the flag before this method returns. The key is
     * guide.name(), so renaming an enum constant loses its stored flag.
     */
    public void setGuideShown(UserGuideStep guide, boolean won) {
        ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.USER_GUIDE, guide.name(), won);
        ReaderEnv.get().commitPrefs();
    }

    /**
     * Sets every given step to false and then commits once for the whole batch; an empty array
     * still commits.
     */
    public void resetGuides(UserGuideStep[] orphans) {
        for (UserGuideStep orphan : orphans) {
            ReaderEnv.get().setPrefBoolean(ReaderEnv.PrivatePref.USER_GUIDE, orphan.name(), false);
        }
        ReaderEnv.get().commitPrefs();
    }

    /**
     * An unset key defaults to true, so a step that was never written counts as shown. Only an
     * explicit false, such as one written by resetGuides, makes isGuideShown return false.
     * Example: with empty prefs, every step reports true.
     */
    public boolean isGuideShown(UserGuideStep guide) {
        return ReaderEnv.get().getPrefBoolean(ReaderEnv.PrivatePref.USER_GUIDE, guide.name(), true);
    }
}
