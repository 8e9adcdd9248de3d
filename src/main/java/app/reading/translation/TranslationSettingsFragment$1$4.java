package app.reading.translation;

import android.view.View;

import app.reader.ui.widget.ChoiceDialog;
import app.reader.ui.widget.ToastUtil;
import app.api.book.AppConfig;
import app.reader.res.AppResources.StringRes;

class TranslationSettingsFragment$1$4 implements View.OnClickListener {
    final TranslationSettingsFragment$1 adapter;
    final TranslationSettingsFragment.DictItem item;

    TranslationSettingsFragment$1$4(TranslationSettingsFragment$1 adapter, TranslationSettingsFragment.DictItem dictItem) {
        this.adapter = adapter;
        item = dictItem;
    }

    @Override
    public void onClick(View v) {
        if (AppConfig.getInstance().isNetworkAvailable()) {
            ChoiceDialog.showDownloadChoice(adapter.fragment.getContext(), 0L, adapter.fragment.getContext().getResources().getString(StringRes.reading__translation_settings__header), adapter.fragment.getContext().getString(StringRes.reading__translation_view__download_prompt_at_data_plan, new Object[]{item.size}), new TranslationSettingsFragment$1$4$1(this, v));
        } else {
            ToastUtil.makeText(adapter.fragment.getContext(), adapter.fragment.getContext().getString(StringRes.report_no_network_error), 0).show();
        }
    }
}
