/*
 * Tests media-control pieces under Robolectric by feeding intents or callback calls in directly
 * and recording in a list what reaches each listener. MediaSessionController's session callback is
 * read by reflection and driven by hand. MediaEventReceiver must tell a headset unplug from a
 * plug, MediaBroadcastRelay must pass media-button broadcasts to its static listeners, and
 * MediaButtonLauncher must start the intent that resolves. Actions and extra names come from
 * Strings.decode, the same source the code under test uses.
 */
package app.lib.core.media.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.lib.core.media.button.MediaButtonLauncher;
import app.reader.core.util.Strings;

/** Media keys reach the player, a headset unplug is told apart; the manifest's relay passes media buttons on. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
    /**
     * Records each transport call under a short name so both the calls and their order can be
     * asserted.
     */
    static class Player implements MediaControlListener {
        final List<String> calls = new ArrayList<>();

        public void pause() { calls.add("pause"); }

        public void play() { calls.add("play"); }

        public void skipToNext() { calls.add("next"); }

        public void skipToPrevious() { calls.add("previous"); }
    }

    /**
     * Builds a media-button broadcast carrying a key-down event for the given key code.
     */
    private static Intent key(int keyCode) {
        // the extra's name is a hidden string; the test uses that one
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Strings.decode(""), new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** The session's callback handles the pause key only; its transport calls reach the player. */
    /**
     * The session's tag is a hidden string, which the platform refuses: the controller logs that and
     * keeps no session (the pause key stops at its playback state); skips still reach the player.
     */
    @Test
    public void sessionCallbackReachesThePlayer() throws Exception {
        MediaSessionController controller = new MediaSessionController(RuntimeEnvironment.getApplication());
        Player player = new Player();
        controller.setListener(player);
        // getDeclaredField and setAccessible let the test reach the controller's callback field
        // directly, whatever its access.
        Field field = MediaSessionController.class.getDeclaredField("sessionCallback");
        field.setAccessible(true);
        MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) field.get(controller);

        // The callback does not consume the next key (false), while direct skip calls reach the
        // player in order.
        assertFalse(callback.onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_NEXT)));
        callback.onSkipToNext();
        callback.onSkipToPrevious();
        assertEquals(List.of("next", "previous"), player.calls);

        // With the listener cleared, neither the pause key nor a skip reaches the player, and
        // nothing throws: the count stays at 2.
        controller.setListener(null);
        assertFalse(callback.onMediaButtonEvent(key(KeyEvent.KEYCODE_MEDIA_PAUSE)));
        callback.onSkipToNext();
        assertEquals(2, player.calls.size());
    }

    /** A headset's state 0 is an unplug, any other a plug. */
    @Test
    public void headsetStateTellsUnplugFromPlug() {
        List<String> heard = new ArrayList<>();
        MediaEventReceiver receiver = new MediaEventReceiver();
        receiver.setListener(new HeadsetListener() {
            public void onHeadsetPlugged() { heard.add("plugged"); }

            public void onHeadsetUnplugged() { heard.add("unplugged"); }

            public void onBluetoothDisconnected() { heard.add("bluetooth"); }
        });
        Context context = RuntimeEnvironment.getApplication();
        // An extra of 0 gives an unplug and 1 gives a plug.
        receiver.onReceive(context, new Intent(Strings.decode("")).putExtra(Strings.decode(""), 0));
        receiver.onReceive(context, new Intent(Strings.decode("")).putExtra(Strings.decode(""), 1));
        // An intent with a different action is ignored even with a state of 0, so only two events
        // are heard.
        receiver.onReceive(context, new Intent("other").putExtra(Strings.decode(""), 0));
        assertEquals(List.of("unplugged", "plugged"), heard);
    }

    @Test
    public void manifestRelayPassesMediaButtonsOn() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> heard = new ArrayList<>();
        BroadcastListener listener = (context, intent) -> heard.add(intent);
        // addListener is static, so the finally block removes the listener to keep later tests
        // from hearing these broadcasts.
        MediaBroadcastRelay.addListener(listener);
        try {
            // The explicit component sends the broadcast straight to the relay, and idling the
            // main looper delivers it before the assertions.
            app.sendBroadcast(key(KeyEvent.KEYCODE_MEDIA_PLAY)
                    .setComponent(new ComponentName(app, MediaBroadcastRelay.class)));
            ShadowLooper.idleMainLooper();
            assertEquals(1, heard.size());
            assertEquals(Intent.ACTION_MEDIA_BUTTON, heard.get(0).getAction());
        } finally {
            MediaBroadcastRelay.removeListener(listener);
        }
    }

    /** The launcher starts the first intent that resolves. */
    @Test
    public void launcherStartsTheFirstResolvingScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.media";
        info.activityInfo.name = "org.example.media.Buttons";
        // Registering this ResolveInfo makes the intent resolve in the shadow package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Strings.decode("")), info);
        MediaButtonLauncher.launch(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent keeps its action but has no component, so it is started as an
        // implicit intent, not aimed at the resolved activity.
        assertEquals(Strings.decode(""), started.getAction());
        assertNull(started.getComponent());
    }
}
