package app.privacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.duokan.reader.DkApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as a launcher would, and agrees to its use of the web as a user would. */
public final class AppLaunch {
    private AppLaunch() {
    }

    /**
     * Starts the package's launch intent on the app's main activity class and runs it through
     * setup.
     */
    public static ActivityController<? extends Activity> launch() {
        Context context = DkApp.get();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(DkApp.get().getMainActivityClass(), intent).setup();
    }

    /** Taps "Agree" on the consent dialog that the start shows. */
    public static void agree() {
        // If no button reads "Agree" the search returns null and this call throws.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Agree").performClick();
        // Idling lets the work posted by the click run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ActivityController<? extends Activity> launchAndAgree() {
        ActivityController<? extends Activity> controller = launch();
        agree();
        return controller;
    }

    /** Backs out of the sign-in chooser that a guest's account query shows. */
    public static void giveUpSignIn() {
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order. It returns the first Button whose text matches, or null
     * if there is none.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
