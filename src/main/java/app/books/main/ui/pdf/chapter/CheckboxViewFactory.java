package app.books.main.ui.pdf.chapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.json.JSONObject;

/**
 * Builds a check box of a chapter's panel (the server's item "checkbox": buy the next chapters by
 * themselves); the panel turns it over when it is clicked.
 */
public class CheckboxViewFactory extends TextViewFactory {
    public static final String TYPE = "checkbox";

    public CheckboxViewFactory(Context context) {
        super(context);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public View createView(JSONObject data, ViewGroup rootView, int currentPagePosition) {
        // A CheckBox is a TextView too, so bind gives it the item's text and line layout. Its
        // checked state is left at the CheckBox default.
        final CheckBox view = new CheckBox(context);
        bind(view, data);
        return view;
    }
}
