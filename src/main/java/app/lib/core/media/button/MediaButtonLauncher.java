/*
 * Starts an activity picked by device manufacturer by trying a chain of intent launchers in order.
 * Each launcher subclass only fills in an action or a component in configure. The shared
 * IntentLauncher.launch adds the new-task flag, checks that some activity resolves, starts it and
 * returns whether that worked. The || chains therefore stop at the first launcher that succeeds.
 */
package app.lib.core.media.button;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;

public class MediaButtonLauncher {

    // Tries a vendor-specific screen first on a matching manufacturer, then the generic fallbacks
    public static void launch(Context context) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // The lower-cased manufacturer is compared exactly against one decoded name, and any other
        // manufacturer takes the fallback chain.
        if (TextUtils.equals(Strings.decode(""),
                manufacturer)) {
            new VendorLauncher().launch(context);
        } else {
            new FallbackLauncher().launch(context);
        }
    }

    static class ActionLauncher extends IntentLauncher {
        @Override
        public void configure(Intent intent) {
            intent.setAction(Strings.decode(""));
        }
    }

    static class DefaultComponentLauncher extends IntentLauncher {
        @Override
        public void configure(Intent intent) {
            intent.setComponent(new ComponentName(Strings.decode(""),
                    Strings.decode("")));
        }
    }

    private static class FallbackLauncher {
        public boolean launch(Context context) {
            // Short-circuit: the component launcher runs only when the action launcher finds no
            // activity or fails to start it.
            return new ActionLauncher().launch(context) || new DefaultComponentLauncher().launch(context);
        }
    }

    static class VendorLauncher {
        public boolean launch(Context context) {
            // Same chain as the fallback, but the vendor-specific component is tried first.
            return new VendorComponentLauncher().launch(context) || new ActionLauncher().launch(context) || new DefaultComponentLauncher().launch(context);
        }

        private VendorLauncher() {

        }

        static class VendorComponentLauncher extends IntentLauncher {
            @Override
            public void configure(Intent intent) {
                intent.setComponent(new ComponentName(Strings.decode(""),
                        Strings.decode("")));
            }

        }

    }

    abstract static class IntentLauncher {
        public abstract void configure(Intent intent);

        // Starts the configured intent if something can handle it; returns whether it was started
        boolean launch(Context context) {
            Intent intent = new Intent();
            configure(intent);
            // Required because the context may not be an activity, and starting an activity from
            // outside an activity task needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolving first avoids starting an intent nothing handles; when nothing resolves,
            // the method goes straight to false.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                    return true;
                } catch (Throwable e) {
                    // Any failure while starting is logged and reported as false, so the caller's
                    // chain moves on to the next launcher.
                    Logger.get().log(LogLevel.ERROR, getClass().getSimpleName(), Strings.decode(""), e);
                }
            }

            return false;
        }
    }

}
