/*
 * List adapter for the offline dictionary settings screen, drawing one titled section whose rows
 * come from the fragment's dictItems list. For each row it builds the local file path from the
 * storage directory and file name, asks the fragment for that path's download state, and styles
 * the row button with a matching click listener: delete when downloaded, pause while running,
 * resume when paused, download otherwise. Each listener receives this adapter so it can reach the
 * fragment and its context.
 */
package app.reading.translation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import app.core.ui.scroll.AdapterView2;
import app.reader.domain.personal.downloads.DownloadTaskManager;
import app.download.task2.DownloadTask2;
import app.reader.ui.widget.TextButton;
import app.reader.core.util.Strings;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

class DictListAdapter extends AdapterView2.AdapterBase {
    /**
     * Owning fragment; supplies the data list, context, strings, resources and download states.
     */
    final TranslationSettingsFragment fragment;

    DictListAdapter(TranslationSettingsFragment translationSettingsFragment) {
        super();
        fragment = translationSettingsFragment;
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    /**
     * With a single section, that section holds every item.
     */
    @Override
    public int getItemCountInSection(int section) {
        return getItemCount();
    }

    @Override
    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        // A recycled header view is reused when given; the title text is set again on every call.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(fragment.getContext()).inflate(LayoutIds.reading__translation_settings__titile, parent, false);
        }
        ((TextButton) view.findViewById(IdRes.reading__translation_settings__title)).setText(fragment.getString(StringRes.reading__translation_offline_dicts));
        return view;
    }

    @Override
    public int getItemCount() {
        return fragment.dictItems.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.dictItems.get(position);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        final TranslationSettingsFragment.DictItem item = (TranslationSettingsFragment.DictItem) getItem(position);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(fragment.getContext()).inflate(LayoutIds.reading__translation_settings__item, parent, false);
        }
        ((TextView) view.findViewById(IdRes.reading__translation_settings__item_name)).setText(item.getName());
        ((TextView) view.findViewById(IdRes.reading__translation_settings__item_size)).setText(((TranslationSettingsFragment.DictItem) getItem(position)).getSize());
        final TextButton btn = (TextButton) view.findViewById(IdRes.reading__translation_settings__item_download);
        // The full path, the storage directory, a separator, then the item's file name, is the key
        // both for the state lookup and for finding the task in the download manager.
        final String path = TranslationStorage.baseDir + File.separator + item.getFileName();
        // Made clickable on every bind, including when the view is recycled.
        btn.setClickable(true);

        switch (fragment.getDownloadState(path)) {
            case DOWNLOADED:
                btn.setText(fragment.getString(StringRes.reading__translation_settings__delete));
                btn.setTextColor(fragment.getResources().getColor(ColorRes.general__shared__ed6c00));
                btn.setBackgroundResource(DrawableIds.reading__reading_options_view__text_background_selected);
                // The delete listener keeps the row position so the dialog can update this row
                // after removing the file.
                btn.setOnClickListener(new DeleteDictListener(this, item, position));
                break;
            case RUNNING:
                btn.setTextColor(fragment.getResources().getColor(ColorRes.reading__custom_font_view__button_bg));
                btn.setBackgroundResource(DrawableIds.reading__custom_font_list_view__download_bg);
                // The task is looked up by the same path used for the state check; its progress
                // fills the button text through a format string.
                final DownloadTask2 task = DownloadTaskManager.getInstance().findTaskById(path);
                btn.setText(String.format(Strings.decode(""), new Object[]{Float.valueOf(task.getProgress())}));
                // Tapping while running pauses this exact task instance.
                btn.setOnClickListener(new PauseDownloadListener(this, task));
                break;
            case PAUSED:
                btn.setText(fragment.getString(StringRes.reading__translation_settings__download));
                btn.setTextColor(fragment.getResources().getColor(ColorRes.reading__custom_font_view__button_bg));
                btn.setBackgroundResource(DrawableIds.reading__custom_font_list_view__download_bg);
                btn.setText(fragment.getString(StringRes.reading__translation_settings__resume));
                // The resume listener keeps only the path and looks the task up again when tapped.
                btn.setOnClickListener(new ResumeDownloadListener(this, path));
                break;
            // Any other state offers a fresh download, which needs the whole item rather than a
            // path.
            default:
                btn.setText(fragment.getString(StringRes.reading__translation_settings__download));
                btn.setTextColor(fragment.getResources().getColor(ColorRes.reading__custom_font_view__button_bg));
                btn.setBackgroundResource(DrawableIds.reading__custom_font_list_view__download_bg);
                btn.setOnClickListener(new DownloadDictListener(this, item));
                break;
        }
        return view;
    }
}
