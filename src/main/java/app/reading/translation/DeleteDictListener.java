/*
 * Click handler for a downloaded dictionary's delete button that opens a confirmation dialog
 * filled with the dictionary's name.
 */
package app.reading.translation;

import android.view.View;

import app.reader.ui.widget.ActionDialog;
import app.reader.res.AppResources.StringRes;

class DeleteDictListener implements View.OnClickListener {
    final DictListAdapter adapter;
    final TranslationSettingsFragment.DictItem item;
    final int position;

    DeleteDictListener(DictListAdapter adapter, TranslationSettingsFragment.DictItem dictItem, int i) {
        this.adapter = adapter;
        item = dictItem;
        position = i;
    }

    @Override
    public void onClick(View v) {
        // The dialog keeps this listener so it can reach the item, adapter and row position when
        // the user confirms.
        ActionDialog dialog = new DeleteDictDialog(this, adapter.fragment.getContext());
        dialog.setTitle(StringRes.reading__translation_view__delete_dict_confirm_title);
        // The confirm hint is a format string filled with the dictionary's display name.
        dialog.setMessage((CharSequence) String.format(adapter.fragment.getString(StringRes.reading__translation_view__delete_dict_confirm_hint), new Object[]{item.getName()}));
        dialog.setPositiveText(StringRes.reading__translation_view__delete_dict_confirm_ok);
        dialog.setNegativeText(StringRes.reading__translation_view__delete_dict_confirm_canel);
        // Tapping outside or pressing back dismisses without deleting anything.
        dialog.setCancelOnTouchOutside(true);
        dialog.setCancelOnBack(true);
        dialog.show();
    }
}
