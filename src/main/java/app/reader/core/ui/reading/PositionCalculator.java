package app.reader.core.ui.reading;

import android.graphics.PointF;
import android.view.View;

public interface PositionCalculator {
    PointF getPointAt(View view, int index);
    void selectPage(int pageIndex);
    void clearSelection();
	void onPageZoomed(int index, float zoom, float tx, float ty);
	void hideHighlight();
    /** Zooms to the part at the index; -1 shows the whole. */
    void moveTo(int index);
    void moveToPrevious();
    void moveToNext();
}
