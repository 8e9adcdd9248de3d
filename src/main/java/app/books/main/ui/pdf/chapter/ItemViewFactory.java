/*
 * Builds one chapter-list view from a JSON entry; getType names its entry type.
 */
package app.books.main.ui.pdf.chapter;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public interface ItemViewFactory {
    String getType();

    View createView(JSONObject thisData, ViewGroup rootView, int currentPagePosition);
}
