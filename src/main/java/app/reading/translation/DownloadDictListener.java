/*
 * Click handler for a row's download button that checks the network first. When a connection is
 * available it shows a download choice dialog whose message includes the item's size, and hands
 * the outcome to a DownloadChoiceListener together with the clicked view. Without a connection it
 * only shows a no-network toast and starts nothing.
 */
package app.reading.translation;

import android.view.View;

import app.reader.ui.widget.ChoiceDialog;
import app.reader.ui.widget.ToastUtil;
import app.api.book.AppConfig;
import app.reader.res.AppResources.StringRes;

class DownloadDictListener implements View.OnClickListener {
    final DictListAdapter adapter;
    final TranslationSettingsFragment.DictItem item;

    DownloadDictListener(DictListAdapter adapter, TranslationSettingsFragment.DictItem dictItem) {
        this.adapter = adapter;
        item = dictItem;
    }

    @Override
    public void onClick(View v) {
        if (AppConfig.getInstance().isNetworkAvailable()) {
            ChoiceDialog.showDownloadChoice(adapter.fragment.getContext(), 0L, adapter.fragment.getContext().getResources().getString(StringRes.reading__translation_settings__header), adapter.fragment.getContext().getString(StringRes.reading__translation_view__download_prompt_at_data_plan, new Object[]{item.size}), new DownloadChoiceListener(this, v));
        } else {
            ToastUtil.makeText(adapter.fragment.getContext(), adapter.fragment.getContext().getString(StringRes.report_no_network_error), 0).show();
        }
    }
}
