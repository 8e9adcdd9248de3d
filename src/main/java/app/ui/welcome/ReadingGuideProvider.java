/*
 * Shows one-time reading tips as a full-screen fading overlay. A step gets a tip only if it is one
 * of the seven tracked guides, has not been shown yet, no other tip is visible, and books have
 * been opened more than five times. Shown flags live in UserGuideHelper. A gesture step marks its
 * matching guide shown without a tip, and RESTORE_ALL_GUIDES clears all seven. currentGuide holds
 * the one visible tip until its fade-completion callback removes it.
 */
package app.ui.welcome;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import java.util.HashMap;

import app.core.ui.scroll.DisplayUtils;
import app.reader.main.ui.welcome.UserGuides.UserGuideStep;
import app.reader.ui.widget.TextButton;
import app.reader.res.AppResources;

public class ReadingGuideProvider implements GuideProvider {
    private final Context context;
    /**
     * Source of the shown flags read and written here, and of each tip's text and drawable.
     */
    private final UserGuideHelper guideStore = new UserGuideHelper();
    /**
     * The seven steps that can produce a tip; also the set cleared by RESTORE_ALL_GUIDES.
     */
    private final UserGuideStep[] guideTypes = {
        UserGuideStep.CREATE_BOOK_CATEGORY, UserGuideStep.DO_BOOK_MARK,
        UserGuideStep.SHOW_BOOK_NAVIGATION, UserGuideStep.SEEK_READING_BRIGHTNESS,
        UserGuideStep.READING_SHOW_OPTION, UserGuideStep.READING_FAST_OPERATION,
        UserGuideStep.READING_SHOW_CARTOON
    };
    // Maps a gesture step to the guide that the gesture marks as shown.
    private final HashMap<UserGuideStep, UserGuideStep> gestureMap = new HashMap<>();
    /**
     * Non-null while a tip is attached; it blocks any second tip until the completion callback
     * clears it.
     */
    private ShakeFadeView currentGuide = null;

    public ReadingGuideProvider(Context context) {
        this.context = context;
        gestureMap.put(UserGuideStep.DO_BOOK_MARK_GESTURE_START, UserGuideStep.DO_BOOK_MARK);
        gestureMap.put(UserGuideStep.SHOW_BOOK_NAVIGATION_GESTURE, UserGuideStep.SHOW_BOOK_NAVIGATION);
        gestureMap.put(UserGuideStep.SEEK_READING_BRIGHTNESS_GESTURE, UserGuideStep.SEEK_READING_BRIGHTNESS);
        gestureMap.put(UserGuideStep.READING_FAST_OPERATION_GESTURE, UserGuideStep.READING_FAST_OPERATION);
        gestureMap.put(UserGuideStep.READING_SHOW_CARTOON_GESTURE, UserGuideStep.READING_SHOW_CARTOON);
    }

    private void resetGuides() {
        guideStore.resetGuides(guideTypes);
    }

    private ShakeFadeView createTipView(String text, Drawable drawable, Runnable onComplete) {
        TextView tipView = new TextButton(context);
        tipView.setText(text);
        // -1 is opaque white, gravity 17 centres the text, and size unit 2 is sp.
        tipView.setTextColor(-1);
        tipView.setGravity(17);
        tipView.setTextSize(2, 18.0f);
        // setCompoundDrawables draws nothing without bounds, so the intrinsic size is applied; a
        // null drawable leaves the left slot empty.
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        tipView.setCompoundDrawables(drawable, null, null, null);
        tipView.setBackgroundResource(AppResources.DrawableIds.general__shared__guide_tips_bg);
        // Padding equals the text height in pixels on every side, e.g. 18sp at density 2 gives
        // 36px.
        int textSize = Math.round(tipView.getTextSize());
        tipView.setPadding(textSize, textSize, textSize, textSize);

        ShakeFadeView container = new ShakeFadeView(context, onComplete);
        // -2 is wrap_content in both directions; gravity 17 centres the tip in the container.
        container.addView(tipView, new FrameLayout.LayoutParams(-2, -2, 17));
        return container;
    }

    private boolean isGuideType(UserGuideStep step) {
        for (UserGuideStep type : guideTypes) {
            if (step == type) {
                return true;
            }
        }
        return false;
    }

    private void markGuideShown(UserGuideStep step) {
        guideStore.setGuideShown(step, true);
    }

    @Override
    public View createGuideView(final ViewGroup parent, UserGuideStep stepState) {
        // A request while a tip is visible returns null and leaves the step unmarked, so it can
        // still show later.
        if (currentGuide != null) {
            return null;
        }
        if (!isGuideType(stepState) || guideStore.isGuideShown(stepState)) {
            return null;
        }
        // Guides only appear once books have been opened more than five times.
        if (ReaderEnv.get().getBookOpenTimes() <= 5) {
            return null;
        }

        // Marked before display, so the tip counts as shown even if the user dismisses it at once.
        guideStore.setGuideShown(stepState, true);
        currentGuide = createTipView(guideStore.getGuideText(context, stepState), guideStore.getGuideDrawable(context, stepState),
                new Runnable() {
                    @Override
                    public void run() {
                        // Detaches the finished tip without requesting a layout pass, then frees
                        // the slot for the next tip.
                        parent.removeViewInLayout(currentGuide);
                        currentGuide = null;
                    }
                });
        currentGuide.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch starts the fade early; returning false lets the event continue to
                // other handlers.
                currentGuide.hide(false);
                return false;
            }
        });
        currentGuide.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                currentGuide.hide(false);
                return false;
            }
        });
        // -1 is match_parent, so the container covers the parent and catches touches anywhere over
        // it.
        parent.addView(currentGuide, new FrameLayout.LayoutParams(-1, -1));
        // The tip stays ten times its fade's (long) animation time before it fades out.
        currentGuide.scheduleHide(DisplayUtils.getAnimDuration(2) * 10);
        return currentGuide;
    }

    @Override
    public boolean handleGuideTrigger(Context context, UserGuideStep stepState) {
        if (isGuideType(stepState)) {
            // For a tracked step, true means its tip is still due.
            return !guideStore.isGuideShown(stepState);
        }

        // A gesture step, e.g. DO_BOOK_MARK_GESTURE_START, marks DO_BOOK_MARK shown, so a user who
        // already knows the gesture never sees that tip.
        if (gestureMap.get(stepState) != null) {
            markGuideShown(gestureMap.get(stepState));
            return false;
        }

        // Every other step, including this reset, returns false.
        if (stepState == UserGuideStep.RESTORE_ALL_GUIDES) {
            resetGuides();
        }
        return false;
    }
}
