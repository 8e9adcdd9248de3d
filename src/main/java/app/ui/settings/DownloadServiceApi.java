/*
 * The page keeps its own copy of the model's messages in a list that the adapter reads by index.
 * onPushCountChanged refills that copy from SharedRequest and tells the adapter to redraw.
 * onActive registers the page as a listener, fills the list once from what the model already
 * holds, then asks for a refresh and marks everything read. onDeactive unregisters, so model
 * changes reach the page only while it is active.
 */
package app.ui.settings;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.model.message.impl.BaseRequest;
import app.model.message.impl.LocalMessage;
import app.model.message.impl.SharedRequest;
import app.reader.res.AppResources.StringRes;
import app.reader.ui.widget.ListViewAdapter;
import app.reader.ui.widget.LoadState;
import framework.page.BasePage;
import framework.page.PageHost;

/**
 * The message centre's community tab: the signed-in user's messages ({@link SharedRequest}), one
 * row each ({@link FeedMessageItemHolder}). While shown, the list is asked for anew, kept up with the model and marked read.
 */
public class DownloadServiceApi extends BasePage implements BaseRequest.Listener {
    private final LoadState listView;
    private final List<LocalMessage> messages = new ArrayList<>();
    /**
     * Count, rows and items all come from the messages list. Loading more adds nothing, so the
     * list holds only what the model gives.
     */
    private final ListViewAdapter adapter = new ListViewAdapter() {
        @Override
        public View getEmptyView(View view, ViewGroup group) {
            // A new TextView is built on every call; the passed view is not reused.
            TextView empty = new TextView(getContext());
            empty.setText(StringRes.personal__message_empty_view__no_message);
            return empty;
        }

        @Override
        protected void onClearItems() {
            // Clearing the shared copy makes getItemCount 0 until the next onPushCountChanged
            // fills it again.
            messages.clear();
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public View getItemView(int index, View view, ViewGroup group) {
            // Each row is a new holder built over the recycled view for that message.
            return new FeedMessageItemHolder(getContext(), messages.get(index), view, group).getItemView();
        }

        @Override
        public Object getItem(int index) {
            return messages.get(index);
        }

        @Override
        protected void onLoadMoreItems(int count) {
        }
    };

    public DownloadServiceApi(PageHost host) {
        super(host);
        listView = new LoadState(host);
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    /** Scrolls the list to the item of the position, offset by the given amount. */
    public void scrollToPosition(int position, int offset) {
        // When no view exists for the position, nothing scrolls. For example, an item top of 300
        // and an offset of -20 scroll to 280.
        View item = listView.getItemView(position);
        if (item != null) {
            listView.scrollTo(0, item.getTop() + offset);
        }
    }

    /** Back to the list's top. */
    public void reset() {
        listView.scrollToTop();
    }

    @Override
    protected void onActive(boolean firstTime) {
        super.onActive(firstTime);
        // The page registers before the refresh below, so a change the refresh brings is not
        // missed.
        SharedRequest.getInstance().addListener(this);
        // Filling from the model first shows the messages it already has, before the refresh
        // answers.
        onPushCountChanged();
        SharedRequest.getInstance().refresh();
        SharedRequest.getInstance().markAllRead();
    }

    @Override
    protected void onDeactive() {
        // Unregistering here stops updates while the page is not active; onActive registers it
        // again.
        SharedRequest.getInstance().removeListener(this);
        super.onDeactive();
    }

    @Override
    public void onPushCountChanged() {
        // Clearing before addAll replaces the copy, so repeated notifications do not duplicate
        // rows.
        messages.clear();
        messages.addAll(SharedRequest.getInstance().getMessages());
        adapter.notifyDataChanged();
    }
}
