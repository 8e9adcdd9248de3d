package app.pdf.layout.page;

import android.graphics.Bitmap;

/**
 * Multi-layered bitmap page element.
 */
public interface BitmapPageItem extends PageItem {

    /**
     * Count of layers this bitmap contains.
     *
     * @return layers count
     */
    int getLayerCount();

	int getSizeOf(int layer);

    /**
     * Sets bitmap for a given layer.
     *
     * @param layer  layer index
     * @param bitmap bitmap for the layer.
     */
    void putBitmap(int layer, Bitmap bitmap);

}
