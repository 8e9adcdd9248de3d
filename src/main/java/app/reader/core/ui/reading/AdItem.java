/*
 * Plain holder for one parsed ad: its id, ranking, active window, image location and target URL.
 */
package app.reader.core.ui.reading;

import android.net.Uri;

import java.io.File;

class AdItem {
    public int adId = 0;
    public int sortOrder = 0;
    public long startTime = 0;
    public long endTime = 0;
    public int weight = 0;
    public Uri imageUri = null;
    public File imageFile = null;
    public String targetUrl = "";
}
