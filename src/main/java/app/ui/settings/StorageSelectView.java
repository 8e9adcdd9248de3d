/*
 * Shows one row per storage item with its label, total size and free size, and marks the selected
 * row. Clicking an unselected row makes it the only selected item, sets its path as ReaderEnv's
 * secondary storage directory and rebuilds every row. Rows with little free space are shown in
 * red, and rows with none are disabled and greyed. No rows exist until setStorages is called.
 */
package app.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.duokan.reader.ReaderEnv;

import java.io.File;

import app.reader.ui.widget.TitleBar;
import app.reader.ui.widget.TextButton;
import app.reader.util.CommonUtils;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

public class StorageSelectView extends FrameLayout {
    /**
     * Held by reference, so selectStorage's changes to the selected flags also land on the
     * caller's items.
     */
    private StorageSettingsPage.StorageItem[] storages;

    public StorageSelectView(Context context) {
        super(context);
        View contentView = LayoutInflater.from(context).inflate(LayoutIds.personal__book_storage_view, this);
        ((TitleBar) contentView.findViewById(IdRes.personal__book_storage_view__header)).setLeftTitle(StringRes.personal__book_storage_view__book_storage);
    }

    public void setStorages(StorageSettingsPage.StorageItem[] storages) {
        this.storages = storages;
        refreshStorageList();
    }

    private void refreshStorageList() {
        LinearLayout storageContainer = (LinearLayout) findViewById(IdRes.personal__book_storage_view__content);
        // Rows are rebuilt from scratch on every refresh, so they are cleared first to avoid
        // duplicates.
        storageContainer.removeAllViews();
        // The array must not be null, because the loop reads it directly.
        for (final StorageSettingsPage.StorageItem importDir : this.storages) {
            View convertView = LayoutInflater.from(getContext()).inflate(LayoutIds.personal__storage_item_view, null);
            // 0 and 4 are VISIBLE and INVISIBLE, so the mark keeps its space even when hidden.
            convertView.findViewById(IdRes.personal__storage_item_view__select).setVisibility(importDir.selected ? 0 : 4);
            TextButton label = (TextButton) convertView.findViewById(IdRes.personal__storage_item_view__lable);
            TextButton spaceText = (TextButton) convertView.findViewById(IdRes.personal__storage_item_view__space);
            TextButton usableSpaceText = (TextButton) convertView.findViewById(IdRes.personal__storage_item_view__free_space);
            label.setText(importDir.label);
            spaceText.setText(CommonUtils.formatFileSize(importDir.totalSpace));
            usableSpaceText.setText(String.format(getResources().getString(StringRes.personal__storage_item_view__free_space), CommonUtils.formatFileSize(importDir.freeSpace)));
            // The tag carries the item, and the click listener reads it back from the view.
            convertView.setTag(importDir);
            storageContainer.addView(convertView);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final StorageSettingsPage.StorageItem clicked = (StorageSettingsPage.StorageItem) v.getTag();
                    // Clicking the selected row does nothing. Posting delays selectStorage, which
                    // removes this very view, until click handling has finished.
                    if (clicked != null && !clicked.selected) {
                        StorageSelectView.this.post(new Runnable() {
                            @Override
                            public void run() {
                                StorageSelectView.this.selectStorage(clicked);
                            }
                        });
                    }
                }
            });
            // Less than 512 MB free is shown in red
            if (importDir.freeSpace < 536870912) {
                // -65536 is the ARGB int for opaque red. The threshold 536870912 is 512 × 1024 ×
                // 1024.
                usableSpaceText.setTextColor(-65536);
            }
            // Runs after the red check, so with 0 bytes free the grey color replaces the red; a
            // disabled row does not take clicks.
            if (importDir.freeSpace <= 0) {
                convertView.setEnabled(false);
                int titleColor = getResources().getColor(ColorRes.general__shared__888888);
                usableSpaceText.setTextColor(titleColor);
                label.setTextColor(titleColor);
            }
        }
    }

    private void selectStorage(StorageSettingsPage.StorageItem selected) {
        for (StorageSettingsPage.StorageItem item : this.storages) {
            // Compares by identity, so afterwards exactly the clicked item is selected.
            item.selected = item == selected;
        }
        ReaderEnv.get().setSecondaryStorageDirectory(new File(selected.path));
        refreshStorageList();
    }
}
