package app.reader.core.ui.reading;

import android.view.View;
import android.view.ViewGroup;

/**
 * The reader's keeper of the custom views its pages show (videos): a released view stops its video
 * and leaves the page that held it.
 */
public class CustomViewManager {
    public void release(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        View video = view.findViewById(app.reader.res.AppResources.IdRes.reading__video_view__video);
        // Pauses only when the video child exists and is a VideoTextureView.
        if (video instanceof VideoTextureView) {
            ((VideoTextureView) video).pause();
        }
        // A view with no ViewGroup parent is left where it is.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
