package app.ui.settings;

import com.duokan.reader.ReaderEnv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.reader.res.AppResources.StringRes;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * Book storage: the app's folders on the device's storages (the phone's own first, then the shared
 * storages and memory cards), with their space; the one picked last (or the phone's, before any pick) is selected.
 * A pick in {@link StorageSelectView} sets {@link ReaderEnv}'s secondary storage.
 */
public class StorageSettingsPage extends BasePage {

    /** One storage: its name, the app's folder on it, its total and free bytes, and whether it is picked. */
    public static class StorageItem {
        public final String label;
        public final String path;
        public final long totalSpace;
        public final long freeSpace;
        public boolean selected;

        public StorageItem(String label, File dir) {
            this.label = label;
            this.path = dir.getAbsolutePath();
            this.totalSpace = dir.getTotalSpace();
            this.freeSpace = dir.getUsableSpace();
        }
    }

    private final StorageSelectView view;

    public StorageSettingsPage(PageHost host) {
        super(host);
        view = new StorageSelectView(host);
        view.setStorages(listStorages());
        setContentView(view);
    }

    private StorageItem[] listStorages() {
        List<StorageItem> items = new ArrayList<>();
        // The phone's own folder is always first, so the list is never empty and index 0 is the
        // fallback pick.
        items.add(new StorageItem(getString(StringRes.personal__book_storage_view__internal), getContext().getFilesDir()));
        // a storage that is not there (a removed card) has no folder
        for (File dir : getContext().getExternalFilesDirs(null)) {
            // Null entries are skipped.
            if (dir != null) {
                // The number is the count so far, which includes the internal entry. The first
                // card shows 1, the second 2.
                items.add(new StorageItem(getString(StringRes.personal__book_storage_view__external, items.size()), dir));
            }
        }
        File picked = ReaderEnv.get().getSecondaryStorageDirectory();
        boolean found = false;
        for (StorageItem item : items) {
            // Matched by absolute path. A pick whose storage is gone matches nothing.
            item.selected = picked != null && item.path.equals(picked.getAbsolutePath());
            found |= item.selected;
        }
        // With no match, the phone's own storage is shown as selected.
        if (!found && !items.isEmpty()) {
            items.get(0).selected = true;
        }
        return items.toArray(new StorageItem[0]);
    }
}
