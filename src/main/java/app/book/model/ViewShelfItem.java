/*
 * Represents a shelf entry backed by a view instead of a database row: no store, id -1, no table
 * and persistence hooks that do nothing. Equality and hashing use the view's tag, read once at
 * construction, and fall back to the superclass when it is null.
 */
package app.book.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import ad.landing.AdData;

public class ViewShelfItem extends DbRecord {
    private View view = null;
    private AdData viewTag;

    ViewShelfItem(View view) {
        super(null, -1L, false, false);
        this.view = view;
        // The cast throws ClassCastException if the view's tag is set to something other than
        // AdData.
        this.viewTag = (AdData) view.getTag();
    }

    public View getView() {
        return this.view;
    }


    @Override
    protected void writeValues(ContentValues cv) throws Exception {

    }

    @Override
    protected void readCursor(Cursor cursor) throws Exception {

    }

    @Override
    public boolean isSynced() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    protected String getTableName() {
        return null;
    }

    @Override
    protected void onFailure(String message) {

    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ViewShelfItem)) {
            return false;
        }
        // With a null tag, falls back to super.equals. Two items with equal tags are equal even if
        // their views differ.
        if (this.viewTag == null) {
            return super.equals(o);
        }
        return this.viewTag.equals(((ViewShelfItem) o).viewTag);
    }

    @Override
    public int hashCode() {
        return this.viewTag == null ? super.hashCode() : this.viewTag.hashCode();
    }
}
