/*
 * Click handler for the name tab. It sets sort index 1 on the owner's sortState, which switches to
 * the name adapter unless it is already current, then marks only the name tab as selected.
 */
package app.ui.settings;

import android.view.View;
import android.widget.TextView;

class SortByNameClickListener implements View.OnClickListener {
    final TextView groupTextView;

    final TextView timeTextView;

    final PurchasedBooksView owner;

    final TextView nameTextView;

    SortByNameClickListener(PurchasedBooksView view, TextView timeTextView2, TextView nameTextView2, TextView groupTextView2)
    {
        super();
        this.owner = view;
        this.timeTextView = timeTextView2;
        this.nameTextView = nameTextView2;
        this.groupTextView = groupTextView2;
    }
    @Override
    public void onClick(View view)
    {
        // When index 1 is already current, setCurrentIndex does nothing, but the highlights below
        // are still reapplied.
        this.owner.sortState.setCurrentIndex(1);
        this.timeTextView.setSelected(false);
        this.nameTextView.setSelected(true);
        this.groupTextView.setSelected(false);
    }
}
