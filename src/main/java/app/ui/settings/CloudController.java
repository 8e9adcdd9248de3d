package app.ui.settings;

import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.book.model.ItemResult;
import app.book.model.Selection;
import app.reader.res.AppResources.StringRes;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The cloud tab of SurfingController: the files of the user's own books that the cloud keeps (the
 * shelf's picked cloud files, Selection's), by name, read again each time the tab shows.
 */
public class CloudController extends BasePage {
    private final ListView listView;
    private final ArrayAdapter<String> adapter;
    private boolean ready = false;

    public CloudController(PageHost host) {
        super(host);
        adapter = new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView = new ListView(host);
        TextView emptyView = new TextView(host);
        emptyView.setText(StringRes.surfing__cloud_view__empty);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(host);
        frame.addView(listView);
        frame.addView(emptyView);
        setContentView(frame);
    }

    /** The cloud's files have been read. */
    public boolean isReady() {
        return ready;
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        List<String> names = new ArrayList<>();
        for (ItemResult file : Selection.getInstance().getSelectedItems()) {
            names.add(file.getName());
        }
        adapter.clear();
        adapter.addAll(names);
        ready = true;
    }
}
