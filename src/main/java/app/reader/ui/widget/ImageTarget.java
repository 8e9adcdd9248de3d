package app.reader.ui.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Where a book's cover is shown: it shows its default until a cover loads, loads a cover by request or
 * url, and tells its listener whether the picture came.
 */
public interface ImageTarget {

    interface LoadListener {
        /**
         * Only the bitmap is passed here, while onImageFailed names the target that failed.
         */
        void onImageLoaded(Bitmap bitmap);

        void onImageFailed(ImageTarget target);
    }

    void setDefaultDrawable(Drawable drawable);

    void setDefaultResource(int resId);

    void setLoadListener(LoadListener listener);

    /**
     * The target shows its default until this cover arrives.
     */
    void loadCover(CoverRequest request);

    /** Shows the picture at the url; "" shows the default. */
    void loadUrl(String url);
}
