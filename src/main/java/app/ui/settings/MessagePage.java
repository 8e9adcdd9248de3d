package app.ui.settings;

import android.view.View;

import java.util.ArrayList;

import app.model.message.impl.BaseRequest;
import app.model.message.impl.SharedRequest;
import app.push.mipush.PushCountListener;
import app.push.mipush.PushManager;
import app.reader.ui.widget.PagerView.OnSelectChangedListener;
import app.reader.res.AppResources.StringRes;
import framework.page.PageHost;

public class MessagePage extends PopupBase implements PushCountListener, BaseRequest.Listener {
    private final TabPager tabPager;

    private final DownloadServiceApi messageController;
    private final MessagePushView pushController;
    private final boolean showTitle;

    public MessagePage(PageHost host, boolean showTitle) {
        super(host);
        this.showTitle = showTitle;

        messageController = new DownloadServiceApi(host) {
            @Override
            public void scrollToPosition(int totalItemCount, int firstVisibleItem) {
                super.scrollToPosition(totalItemCount, firstVisibleItem);
                tabPager.getPagerView().setTabEnabled(false);
            }

            @Override
            public void reset() {
                super.reset();
                tabPager.getPagerView().setTabEnabled(true);
            }
        };

        pushController = new MessagePushView(host) {
            @Override
            public void scrollToPosition(int totalItemCount, int firstVisibleItem) {
                super.scrollToPosition(totalItemCount, firstVisibleItem);
                tabPager.getPagerView().setTabEnabled(false);
            }

            @Override
            public void reset() {
                super.reset();
                tabPager.getPagerView().setTabEnabled(true);
            }
        };

        addSubController(messageController);
        addSubController(pushController);

        tabPager = new TabPager(this);
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(getString(StringRes.personal__message_center_view__title));
        titles.add(getString(StringRes.personal__message_push_view__title));
        tabPager.setTabTitles(titles);

        ArrayList<View> views = new ArrayList<View>();
        views.add(messageController.getContentView());
        views.add(pushController.getContentView());
        tabPager.setTabViews(views);

        tabPager.getPagerView().setOnSelectChangedListener(new OnSelectChangedListener() {
            @Override
            public void onSelectChanged(int index) {
                if (index == 0) {
                    showPushTab();
                } else {
                    showMessageTab();
                }
            }
        });

        // Show the title and its bottom line only when the caller asks for the title
        tabPager.getPagerView().getTitleView().setVisibility(showTitle ? View.VISIBLE : View.GONE);
        tabPager.getPagerView().setTitleBottomLineVisibility(showTitle ? View.VISIBLE : View.GONE);

        setContentView(tabPager);
    }

    private void showPushTab() {
        deactivate(pushController);
        activate(messageController);

        // Refresh three seconds after switching.
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedRequest.getInstance().refresh();
            }
        }, 3000);
    }

    private void showMessageTab() {
        deactivate(messageController);
        activate(pushController);

        // Refresh three seconds after switching.
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                PushManager.getInstance().refresh();
            }
        }, 3000);
    }

    @Override
    public void onMessageCountChanged() {
        int count = PushManager.getInstance().getUnreadCount();
        tabPager.getPagerView().setTabBadge(1, count);
    }

    @Override
    public void onPushCountChanged() {
        int count = SharedRequest.getInstance().getUnreadCount();
        tabPager.getPagerView().setTabBadge(0, count);
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);

        if (active) {
            // Select the push tab when the title is hidden, otherwise the message center tab.
            tabPager.getPagerView().setSelectIndex((showTitle ? 0 : 1));
            if (showTitle) {
                showPushTab();
            } else {
                showMessageTab();
            }

            SharedRequest.getInstance().addListener(this);
            PushManager.getInstance().addListener(this);

            onPushCountChanged();
            onMessageCountChanged();
        }
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        SharedRequest.getInstance().removeListener(this);
        PushManager.getInstance().removeListener(this);
    }
}
