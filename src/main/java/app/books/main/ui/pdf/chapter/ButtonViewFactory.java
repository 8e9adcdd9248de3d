package app.books.main.ui.pdf.chapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONObject;

/**
 * Builds a button of a chapter's panel (the server's item "button": buy the chapter, read on with
 * an offer); the panel opens its action when it is clicked.
 */
public class ButtonViewFactory extends TextViewFactory {
    public static final String TYPE = "button";

    public ButtonViewFactory(Context context) {
        super(context);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public View createView(JSONObject data, ViewGroup rootView, int currentPagePosition) {
        // A Button is a TextView, so bind gives it the item's text, centring and the 26dp side
        // margins of a panel line.
        final Button view = new Button(context);
        bind(view, data);
        return view;
    }
}
