/*
 * Click handler for the group tab. It sets sort index 2 on the owner's sortState, which switches
 * to the group adapter unless it is already current, then marks only the group tab as selected.
 */
package app.ui.settings;

import android.view.View;
import android.widget.TextView;

class SortByGroupClickListener implements View.OnClickListener {
    final TextView groupTextView;

    final TextView timeTextView;

    final PurchasedBooksView owner;

    final TextView nameTextView;

    SortByGroupClickListener(PurchasedBooksView view, TextView timeTextView2, TextView nameTextView2, TextView groupTextView2)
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
        // The tab highlights are set even when setCurrentIndex changes nothing, so they always
        // match the tapped tab.
        this.owner.sortState.setCurrentIndex(2);
        this.timeTextView.setSelected(false);
        this.nameTextView.setSelected(false);
        this.groupTextView.setSelected(true);
    }
}
