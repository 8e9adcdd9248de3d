package app.core.ui.scroll;

import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The items of a {@link ScrollAdapterView}: their count, a view each, and the view shown while
 * there are none; {@link #notifyDataChanged} has the list show them anew.
 */
public abstract class ListAdapterBase {
    /**
     * A copy-on-write list lets an observer add or remove observers while notifyDataChanged runs;
     * that loop keeps the list as it was when it began.
     */
    private final CopyOnWriteArrayList<Runnable> observers = new CopyOnWriteArrayList<>();

    public abstract int getCount();

    public abstract View getView(int index, View convertView, ViewGroup parent);

    public abstract Object getItem(int index);

    /** The view shown without items; none by default. */
    public View getEmptyView(View convertView, ViewGroup parent) {
        // Null means nothing is shown when the list is empty.
        return null;
    }

    public void notifyDataChanged() {
        for (Runnable observer : observers) {
            observer.run();
        }
    }

    public void addObserver(Runnable observer) {
        // Adding the same observer twice registers it once, so it runs once per change.
        observers.addIfAbsent(observer);
    }

    public void removeObserver(Runnable observer) {
        observers.remove(observer);
    }
}
