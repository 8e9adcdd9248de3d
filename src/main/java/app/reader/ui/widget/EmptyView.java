/*
 * Builds, in its constructor, a vertical centred column of an icon, a title and a description, and
 * hands out that one layout; the setters fill its parts from resource ids.
 */
package app.reader.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** What a list shows while it has no items: an icon, a title and a line that tells more. */
public class EmptyView {
    private final LinearLayout view;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;

    public EmptyView(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setGravity(Gravity.CENTER);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        descriptionView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        descriptionView.setGravity(Gravity.CENTER);
        view.addView(iconView);
        view.addView(titleView);
        view.addView(descriptionView);
    }

    public void setIcon(int drawableId) {
        iconView.setImageResource(drawableId);
    }

    public void setTitle(int textId) {
        titleView.setText(textId);
    }

    public void setDescription(int textId) {
        descriptionView.setText(textId);
    }

    public View getView() {
        return view;
    }

    /**
     * Returns the same layout as getView; neither creates a new view, so the layout can sit in
     * only one parent at a time.
     */
    public View build() {
        return view;
    }
}
