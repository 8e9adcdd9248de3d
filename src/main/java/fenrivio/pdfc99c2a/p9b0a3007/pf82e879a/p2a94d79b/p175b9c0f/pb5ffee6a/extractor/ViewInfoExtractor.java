/*
 * Builds an ItemRecord for a view. The name field is the resource entry name of the view's id,
 * when the view has an id and the lookup works. The alias field is the view's text, or its content
 * description when there is no text.
 */
package fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.pb5ffee6a.extractor;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.sync.records.ItemRecord;

/**
 * Makes a view's auto-log record: the name of its id and its text (or its description).
 */
public class ViewInfoExtractor {
    public ItemRecord extract(View view) {
        ItemRecord record = new ItemRecord();
        // A null view gives a record with both fields left unset.
        if (view == null) {
            return record;
        }
        if (view.getId() != View.NO_ID) {
            // Ids that are not resource ids, such as generated ones, make the lookup throw, and
            // the name is then left unset.
            try {
                record.name = view.getResources().getResourceEntryName(view.getId());
            } catch (Throwable e) {
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // For example, a TextView with empty text, or an ImageView, which has no text at all,
        // falls back to its content description; if that is empty too, alias stays unset.
        if (TextUtils.isEmpty(text)) {
            text = view.getContentDescription();
        }
        if (!TextUtils.isEmpty(text)) {
            record.alias = text.toString();
        }
        return record;
    }
}
