/*
 * Playback commands the session controller forwards from media keys, transport controls and
 * headset events.
 */
package app.lib.core.media.session;

public interface MediaControlListener {
    void pause();

    void play();

    void skipToNext();

    void skipToPrevious();

}
