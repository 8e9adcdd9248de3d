/*
 * Page for pushed and local messages that hosts a MessagePushList and owns the items list shared
 * by the adapter and the load and delete callbacks. While active it is registered as a PushManager
 * listener, and it asks for a sync 3 seconds after activation. Its ShelfController methods forward
 * to the list page: runOnFinish opens the delete confirmation, getPageCount reports the selected
 * count, and close and refresh turn pull-to-refresh off and on.
 */
package app.ui.settings;

import java.util.ArrayList;

import app.bookshelf.explorer.ShelfController;
import app.push.mipush.MessageItem;
import app.push.mipush.PushManager;
import app.push.mipush.PushPage;
import app.reader.res.AppResources.StringRes;
import framework.page.BasePage;
import framework.page.PageHost;

public class MessagePushView extends BasePage implements PushPage, ShelfController {
    private final MessagePushList listView;
    /**
     * Rows are read by list index, so an item's index is its adapter position; loads append to
     * this list and deletes remove from it.
     */
    final ArrayList<MessageItem> items = new ArrayList<>();
    public MessagePushView(PageHost host) {
        super(host);
        listView = new MessagePushList(this, getContext(), this);
        setContentView(listView);
    }

    /**
     * The sync request is posted on the content view with a 3000 ms delay instead of running at
     * once.
     */
    private void postDelayedRefresh() {
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                PushManager.getInstance().requestSync();
            }
        }, 3000);
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        listView.setShown(true);
        postDelayedRefresh();
        PushManager.getInstance().addListener(this);
    }

    @Override
    protected void onDeactive() {
        PushManager.getInstance().removeListener(this);
        super.onDeactive();
    }

    @Override
    public void reloadIfNeeded() {
        // Reloads from the first page only when PushManager reports a count above 0, then
        // schedules another delayed sync.
        if (PushManager.getInstance().getCount() > 0) {
            listView.loadPage(0, 0);
            postDelayedRefresh();
        }
    }

    @Override
    public String getTitle() {
        return getString(StringRes.personal__message_push_view__edit_title);
    }

    @Override
    public String getName() {
        return getString(StringRes.personal__message_push_view__edit_selected);
    }

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public void scrollToPosition(int groupPosition, int position) {
        listView.setRange(groupPosition, position);
    }

    @Override
    public void runOnFinish(Runnable r) {
        listView.showDeleteConfirm(r);
    }

    @Override
    public void reset() {
        listView.reset();
    }

    @Override
    public void animateToPosition(int groupPosition, int position) {
        listView.onChildClick(groupPosition, position);
    }

    @Override
    public void startAnimation() {
        listView.startAnimation();
    }

    @Override
    public void stopAnimation() {
        listView.stopAnimation();
    }

    @Override
    public int getPageCount() {
        return listView.getSelectedCount();
    }

    @Override
    public void close() {
        listView.disablePullRefresh();
    }

    @Override
    public boolean isEmpty() {
        return listView.isEmpty();
    }

    @Override
    public void refresh() {
        listView.enablePullRefresh();
    }
}
