package app.books.main.ui.pdf.chapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.core.ui.scroll.DisplayUtils;
import app.reader.core.util.Strings;

/**
 * Builds a line of text of a chapter's panel (the server's item "text"); it also builds the items
 * of types that no other factory knows.
 */
public class TextViewFactory implements ItemViewFactory {
    public static final String TYPE = "text";

    protected final Context context;

    public TextViewFactory(Context context) {
        this.context = context;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public View createView(JSONObject data, ViewGroup rootView, int currentPagePosition) {
        final TextView view = new TextView(context);
        bind(view, data);
        return view;
    }

    /** Sets the item's text and places it as a line of the panel, 26dp from either side. */
    protected void bind(TextView view, JSONObject data) {
        // A missing text field gives an empty line rather than an error.
        view.setText(data.optString(Strings.decode("")));
        view.setGravity(Gravity.CENTER);
        // Full width and as tall as its text. The margins are converted from dp so they look the
        // same on every screen density.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = DisplayUtils.dpToPx(context, 26.0F);
        params.rightMargin = DisplayUtils.dpToPx(context, 26.0F);
        view.setLayoutParams(params);
    }
}
