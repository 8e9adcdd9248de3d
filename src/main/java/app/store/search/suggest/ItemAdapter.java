/*
 * Contract for a grouped list source: counts, group titles, children, child views and change
 * notification.
 */
package app.store.search.suggest;

import android.view.View;
import android.view.ViewGroup;

public interface ItemAdapter {
    int getCount();

    Object getChild(int i, int i2);

    View getChildView(int i, int i2, View view, ViewGroup viewGroup);

    CharSequence getGroupTitle(int i);

    int getItemViewType(int i);

    void notifyChanged();
}
