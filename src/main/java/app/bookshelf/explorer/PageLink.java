/*
 * Shows one folder of external storage at a time and lets the user check book files to put on the
 * shelf. open() is the only way the folder changes: the path bar, a tapped folder row, handleBack
 * and the constructor all call it. Each call empties the checked set, rebuilds the rows and moves
 * the path bar. rebuild() refills files with the folder's recognised book files, and
 * notifySelection() then reports their check state to the listener.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.book.model.PageRange;
import app.reader.res.AppResources;
import framework.page.FeatureHost;

/**
 * The explorer's browser: the folders and book files of a folder of the device's storage, its
 * path above them (a {@link PathGalleryView}). A folder opens; a file's name opens the book
 * (through the page's {@link FileOpenHandler}); the checked files go on the shelf together.
 */
public class PageLink extends LinearLayout {
    public interface SelectionListener {
        void onSelectionStateChanged(boolean asExisting, boolean selectionLocked);
    }

    private final Runnable backAction;
    private final PathGalleryView pathView;
    private final LinearLayout listView;
    /**
     * Browsing starts here and handleBack stops here, so back never leads above it.
     */
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Holds checked files of the shown folder only, since open() empties it. The linked set drops
     * repeats and keeps the order of checking, which is the order handed to addFiles.
     */
    private final Set<File> selected = new LinkedHashSet<>();
    /**
     * Holds the book files of the folder shown, refilled by each rebuild. It is the base for
     * select-all and for the state the listener hears.
     */
    private final List<File> files = new ArrayList<>();
    private SelectionListener selectionListener = null;
    private File folder = root;

    public PageLink(Context context, Runnable backAction) {
        super(context);
        this.backAction = backAction;
        setOrientation(VERTICAL);
        pathView = new PathGalleryView(context);
        pathView.setPathGalleryListener(new PathGalleryListener() {
            @Override
            public void onPathSelected(String path) {
                open(new File(path));
            }
        });
        addView(pathView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        listView = new LinearLayout(context);
        listView.setOrientation(VERTICAL);
        scroll.addView(listView);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        Button addButton = new Button(context);
        addButton.setText(AppResources.StringRes.bookshelf__file_explorer_view__add_selected);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selected.isEmpty()) {
                    // With nothing checked the tap does nothing. Otherwise all checked files go to
                    // PageRange in one call, then the back action leaves the view.
                    PageRange.getInstance().addFiles(selected.toArray(new File[0]));
                    PageLink.this.backAction.run();
                }
            }
        });
        addView(addButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // This comes last because open() fills listView and sets pathView, both made above.
        open(root);
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
        // The new listener hears the current state at once rather than at the next change.
        notifySelection();
    }

    /** Checks (or clears) every book file of the folder shown. */
    public void setSelectBrowserFiles(boolean select) {
        if (select) {
            selected.addAll(files);
        } else {
            selected.clear();
        }
        // Rebuilding redraws every check box from the set and reports the new state.
        rebuild();
    }

    /** Back goes up a folder; at the top it is not taken. */
    public boolean handleBack() {
        // At the storage root, or at a folder with no parent, false leaves the back press
        // unhandled here.
        if (folder.equals(root) || folder.getParentFile() == null) {
            return false;
        }
        open(folder.getParentFile());
        return true;
    }

    public File getFolder() {
        return folder;
    }

    private void open(File dir) {
        // A path that is missing or is not a folder leaves the current folder, selection and list
        // as they were.
        if (!dir.isDirectory()) {
            return;
        }
        folder = dir;
        selected.clear();
        rebuild();
        try {
            pathView.setPath(dir.getAbsolutePath());
        } catch (RuntimeException e) {
            // the path bar cuts the path at a hidden separator: it stops there, the list stands
        }
    }

    private void rebuild() {
        listView.removeAllViews();
        files.clear();
        // listFiles gives null when the folder cannot be read; that case is shown as an empty
        // folder.
        File[] children = folder.listFiles();
        if (children == null) {
            children = new File[0];
        }
        // Files compare by path, so within one folder the rows follow their names.
        Arrays.sort(children);
        for (final File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                TextView row = new TextView(getContext());
                row.setText(child.getName() + "/");
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        open(child);
                    }
                });
                listView.addView(row);
            } else if (PageRange.formatOf(child.getName()) != null) {
                files.add(child);
                LinearLayout row = new LinearLayout(getContext());
                CheckBox box = new CheckBox(getContext());
                // Rows are made anew on each rebuild, so each check box takes its state from the
                // set.
                box.setChecked(selected.contains(child));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        if (checked) {
                            selected.add(child);
                        } else {
                            selected.remove(child);
                        }
                        notifySelection();
                    }
                });
                TextView name = new TextView(getContext());
                name.setText(child.getName());
                name.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FeatureHost.from(getContext()).queryFeature(FileOpenHandler.class).openFilePath(child.getAbsolutePath());
                    }
                });
                row.addView(box);
                row.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                listView.addView(row);
            }
        }
        notifySelection();
    }

    private void notifySelection() {
        if (selectionListener != null) {
            // The first value is true only when there is at least one book file and every one is
            // checked; the second is true when the folder has none. For example, three files all
            // checked give (true, false), and an empty folder gives (false, true).
            selectionListener.onSelectionStateChanged(!files.isEmpty() && selected.containsAll(files), files.isEmpty());
        }
    }
}
