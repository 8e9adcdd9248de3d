package app.core.ui.scroll;

import android.view.View;
import android.view.ViewGroup;

/** A view that shows the items of an adapter, one view each. */
public interface AdapterView2 {
    /** Hears a tap on an item (the list's {@link app.core.base.ui.OnItemClickListener}). */
    interface ItemClickListener extends app.core.base.ui.OnItemClickListener {
    }

    /** Hears a long press on an item. */
    interface ItemLongPressListener {
        void onItemLongPress(AdapterView2 parent, View view, int position);
    }

    /** The view that shows the item of the index; null while it is not shown. */
    View getItemView(int index);

    int getItemCount();

    /**
     * The items of a list in sections, each section's header before its items; the list that it is
     * shown in holds one view for each, made by the adapter.
     */
    abstract class AdapterBase {
        /**
         * Null until attach; setState does nothing before then.
         */
        private ViewGroup list = null;

        public abstract int getSectionCount();

        public abstract int getItemCountInSection(int section);

        public abstract View getHeaderView(int section, View convertView, ViewGroup parent);

        public abstract int getItemCount();

        public abstract Object getItem(int position);

        public abstract View getItemView(int position, View convertView, ViewGroup parent);

        /** Shows the items in the list (a vertical group), in place of what it showed. */
        public void attach(ViewGroup list) {
            this.list = list;
            // Everything is removed and made anew, with no old view to reuse.
            list.removeAllViews();
            int position = 0;
            for (int section = 0; section < getSectionCount(); section++) {
                // Every section gets a header, even one with no items.
                list.addView(getHeaderView(section, null, list));
                for (int i = 0; i < getItemCountInSection(section); i++) {
                    // Items are asked for by their position across all sections, not within their
                    // section.
                    list.addView(getItemView(position++, null, list));
                }
            }
        }

        /** The count items from position changed: their views are made again. */
        public void setState(int position, int count) {
            if (list == null) {
                return;
            }
            // Stops at the last item; a count of 0 or less changes nothing.
            for (int p = position; p < position + count && p < getItemCount(); p++) {
                int index = indexOf(p);
                View old = list.getChildAt(index);
                // The old view is offered for reuse and replaced only when the adapter returns
                // another.
                View view = getItemView(p, old, list);
                if (view != old) {
                    list.removeViewAt(index);
                    list.addView(view, index);
                }
            }
        }

        /** The index in the list of the item's view: after the headers of its section and those before. */
        private int indexOf(int position) {
            int index = 0;
            for (int section = 0; section < getSectionCount(); section++) {
                int count = getItemCountInSection(section);
                if (position < count) {
                    // Sections of 2 and 3 items: position 3 is section 1's second item, at 3 + 1 +
                    // 1 = 5.
                    return index + 1 + position;
                }
                position -= count;
                index += 1 + count;
            }
            // A position past every item gives the number of views in the list.
            return index;
        }
    }

    /**
     * The items of a grid or list, one view each; the views that show them hear of each change
     * (a whole change, or items inserted, removed, moved or changed) and read them again.
     */
    abstract class Adapter {
        /**
         * Copy-on-write, so an observer may register or unregister while being told; the loop sees
         * a snapshot.
         */
        private final java.util.List<android.database.DataSetObserver> observers = new java.util.concurrent.CopyOnWriteArrayList<>();

        public abstract int getCount();

        public abstract Object getItem(int position);

        public abstract View getView(int position, View convertView, ViewGroup parent);

        public void registerDataSetObserver(android.database.DataSetObserver observer) {
            // An observer added twice is told twice; one remove drops one copy.
            observers.add(observer);
        }

        public void unregisterDataSetObserver(android.database.DataSetObserver observer) {
            observers.remove(observer);
        }

        public void notifyDataSetChanged() {
            for (android.database.DataSetObserver observer : observers) {
                observer.onChanged();
            }
        }

        public void notifyItemRangeInserted(int start, int count) {
            // Range notices fall back to a whole change; observers cannot tell which items moved.
            notifyDataSetChanged();
        }

        public void notifyItemRangeRemoved(int start, int count) {
            notifyDataSetChanged();
        }

        public void notifyItemRangeMoved(int from, int count, int to) {
            notifyDataSetChanged();
        }

        public void notifyItemRangeChanged(int start, int count) {
            notifyDataSetChanged();
        }
    }

    /** The items of a grid that a view owns (one cell each); {@link #notifyItemsChanged} has the grid read them again. */
    abstract class GridAdapter extends Adapter {
        protected final View owner;

        public GridAdapter(View owner) {
            this.owner = owner;
        }

        public void notifyItemsChanged() {
            notifyDataSetChanged();
        }
    }
}
