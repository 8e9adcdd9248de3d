/*
 * Lets a list ask any row for its view type and its view.
 */
package app.store.search.suggest;

import android.view.View;
import android.view.ViewGroup;

public interface PageObject {
    int getViewType();

    View getView(View view, ViewGroup viewGroup, String str);
}
