/*
 * Shows the current audio book's title in a bottom dialog with no dim, and lets the user toggle or
 * stop the shared player. The cover's rotation animator follows the player at construction and
 * whenever resumeAnimation or pauseAnimation is called. The play button only toggles the player;
 * it changes neither the icon nor the spin itself.
 */
package app.audio.menu;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.playback.MediaPlaybackController;
import app.book.model.CloudChapterBook;
import app.core.ui.scroll.AdEventSource;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;

/**
 * The mini player: shown over the app while an audio book plays after its page closed. Its cover
 * turns while it plays; its button pauses and resumes, its close stops the playing and goes.
 */
public class AudioDialog extends AdEventSource {
    /**
     * The instance from getInstance(); the dialog keeps no playback state of its own and asks the
     * player on each click.
     */
    private final MediaPlaybackController player = MediaPlaybackController.getInstance();
    private final ImageView coverView;
    private final ImageView playView;
    private final ObjectAnimator spin;

    public AudioDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(LayoutIds.audio__audio_dialog_view, null);
        setContentView(view);
        setGravity(Gravity.BOTTOM);
        setDimAmount(0f);
        // With no dimming and no cancel on an outside touch, a tap on the app behind does not
        // close the player.
        setCancelOnTouchOutside(false);
        coverView = (ImageView) view.findViewById(IdRes.audio__audio_dialog_view__cover);
        playView = (ImageView) view.findViewById(IdRes.audio__audio_dialog_view__play);
        // Read once here, so a later change of the current book does not update the title shown.
        CloudChapterBook book = player.getCurrentBook();
        ((TextView) view.findViewById(IdRes.audio__audio_dialog_view__title)).setText(book == null ? "" : book.getTitle());
        // One full turn every 8000 ms, linear and repeating without end, so the speed stays even
        // until it is paused or cancelled.
        spin = ObjectAnimator.ofFloat(coverView, View.ROTATION, 0f, 360f).setDuration(8000);
        spin.setInterpolator(new LinearInterpolator());
        spin.setRepeatCount(ValueAnimator.INFINITE);
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
        view.findViewById(IdRes.audio__audio_dialog_view__close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is stopped before the dialog goes, so closing also ends playback.
                player.stop();
                dismiss();
            }
        });
        // Sets the first icon and spin state to match what the player is doing when the dialog
        // opens.
        if (player.isPlaying()) {
            resumeAnimation();
        } else {
            pauseAnimation();
        }
    }

    /** Playing: the cover turns, the button pauses. */
    public void resumeAnimation() {
        playView.setImageResource(DrawableIds.audio__audio_player_view__audio_pause);
        // A paused spin resumes from its current angle, one never started starts at 0°, and a
        // running one is left alone, so repeated calls do not restart it. For example, if the
        // dialog opened while paused, pauseAnimation did nothing to the unstarted animator, so the
        // first call here starts it.
        if (spin.isPaused()) {
            spin.resume();
        } else if (!spin.isStarted()) {
            spin.start();
        }
    }

    /** Paused: the cover stops, the button plays. */
    public void pauseAnimation() {
        playView.setImageResource(DrawableIds.audio__audio_player_view__audio_play);
        // Pausing keeps the current angle for a later resume; on an animator never started it has
        // no effect.
        spin.pause();
    }

    @Override
    public void dismiss() {
        // Cancelled first, because the animator repeats forever and would otherwise keep turning
        // the cover after the dialog is gone.
        spin.cancel();
        super.dismiss();
    }
}
