/*
 * Plain holder for a track's metadata, defaulting to empty strings, zero duration and no artwork.
 */
package app.lib.core.media.session;

import android.graphics.Bitmap;

public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public long duration = 0;
    public Bitmap artwork = null;
}
