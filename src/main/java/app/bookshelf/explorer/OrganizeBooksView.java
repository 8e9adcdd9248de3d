/*
 * Lays out a count line, a scrolling list of folder headers each followed by one checkbox per
 * book, and an import button. The list is rebuilt from a copy of either the groups passed to
 * showGroups or the ones the source returns. Each checkbox writes its state straight onto its book
 * entry, so a pick survives a rebuild. Import collects the selected entries' ids as files, marks
 * those entries imported, hands the files to the shelf model and then runs the completion.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.book.model.PageRange;
import app.reader.res.AppResources;

/**
 * The scan's result: the folders found with their books, each to be picked; the import button
 * puts the picked ones on the shelf and ends the page.
 */
public class OrganizeBooksView extends LinearLayout {
    private final OrganizeBooksPage.GroupSource source;
    private final Runnable completion;
    private final LinearLayout groupsView;
    private final TextView countView;
    /**
     * A copy of the groups last shown; import reads the picks from here.
     */
    private List<BookGroup> shown = new ArrayList<>();

    public OrganizeBooksView(Context context, OrganizeBooksPage.GroupSource source, Runnable completion) {
        super(context);
        this.source = source;
        this.completion = completion;
        setOrientation(VERTICAL);
        countView = new TextView(context);
        addView(countView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(context);
        groupsView = new LinearLayout(context);
        groupsView.setOrientation(VERTICAL);
        scroll.addView(groupsView);
        // Height 0 with weight 1 lets the scroll area fill the space between the count line and
        // the button.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        Button importButton = new Button(context);
        importButton.setText(AppResources.StringRes.bookshelf__organize_books_view__import);
        importButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                importSelected();
            }
        });
        addView(importButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows these groups (the scan's progress). */
    public void showGroups(List<BookGroup> groups) {
        shown = new ArrayList<>(groups);
        rebuild();
    }

    /** Shows the source's groups (the scan's end). */
    public void refresh() {
        List<BookGroup> groups = source.getGroups();
        // A null from the source shows an empty list with a count of 0.
        shown = groups == null ? new ArrayList<BookGroup>() : new ArrayList<>(groups);
        rebuild();
    }

    private void rebuild() {
        groupsView.removeAllViews();
        // Counts the books across all groups; e.g. two groups of 3 and 4 books make the count line
        // show 7.
        int books = 0;
        for (BookGroup group : shown) {
            TextView header = new TextView(getContext());
            header.setText(group.getTitle());
            groupsView.addView(header);
            for (final BookEntry entry : group.getChildren()) {
                CheckBox box = new CheckBox(getContext());
                box.setText(entry.getTitle());
                // Only SELECTED shows as checked, so IMPORTED and UNSELECTED entries both appear
                // unchecked.
                box.setChecked(entry.getStatus() == BookEntry.ItemStatus.SELECTED);
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        entry.setStatus(checked ? BookEntry.ItemStatus.SELECTED : BookEntry.ItemStatus.UNSELECTED);
                    }
                });
                groupsView.addView(box);
                books++;
            }
        }
        countView.setText(getContext().getString(AppResources.StringRes.bookshelf__organize_books_view__found, books));
    }

    private void importSelected() {
        List<File> files = new ArrayList<>();
        for (BookGroup group : shown) {
            for (BookEntry entry : group.getChildren()) {
                if (entry.getStatus() == BookEntry.ItemStatus.SELECTED) {
                    // The entry's id is used as the file's path; marking the entry IMPORTED means
                    // a later rebuild shows it unchecked and a second import skips it.
                    files.add(new File(entry.getId()));
                    entry.setStatus(BookEntry.ItemStatus.IMPORTED);
                }
            }
        }
        PageRange.getInstance().addFiles(files.toArray(new File[0]));
        // Runs even when nothing was picked, in which case addFiles was called with an empty
        // array.
        completion.run();
    }
}
