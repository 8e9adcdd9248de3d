/*
 * Click handler for the time tab. It sets sort index 0 on the owner's sortState, which switches to
 * the time adapter unless it is already current, then marks only the time tab as selected.
 */
package app.ui.settings;

import android.view.View;
import android.widget.TextView;

class SortByTimeClickListener implements View.OnClickListener {
    final TextView groupTextView;

    final TextView timeTextView;

    final PurchasedBooksView owner;

    final TextView nameTextView;

    SortByTimeClickListener(PurchasedBooksView view, TextView timeTextView2, TextView nameTextView2, TextView groupTextView2)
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
        // Index 0 is also the fallback for unknown states, so this tab is the one preselected in
        // that case.
        this.owner.sortState.setCurrentIndex(0);
        this.timeTextView.setSelected(true);
        this.nameTextView.setSelected(false);
        this.groupTextView.setSelected(false);
    }
}
