/*
 * Builds the whole page once, in the constructor: a vertical root with a title bar on top and a
 * list under it, then one text line per message that the shared message store holds at that
 * moment. Nothing here fills the list again later. When there is no store instance, no account or
 * an empty account, or the store gives no messages, the list ends up with a single line that says
 * so instead.
 */
package com.app.core.ui.pages;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.login.core.AccountSnapshot;
import app.model.message.impl.LocalMessage;
import app.model.message.impl.SharedRequest;
import app.reader.core.shared.ui.SwipeBackPage;
import app.reader.res.AppResources;
import app.reader.ui.widget.TitleBar;
import framework.page.FeatureHost;
import framework.page.PageHost;

/**
 * The account's notifications: the message centre's messages, one line each (title, else content),
 * newest as the centre keeps them; a guest has none.
 */
public class NotificationsPage extends SwipeBackPage {
    public NotificationsPage(FeatureHost host, AccountSnapshot account) {
        // The host must also be a PageHost, or this cast throws.
        super((PageHost) host);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TitleBar titleBar = new TitleBar(getContext());
        titleBar.setLeftTitle(AppResources.StringRes.general__notifications__title);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the list take all the height that the title bar leaves.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        SharedRequest messages = SharedRequest.getInstance();
        // Each of these three checks failing skips the loop and leads to the empty line below.
        if (account != null && !account.isEmpty() && messages != null) {
            for (LocalMessage message : messages.getMessages()) {
                TextView line = new TextView(getContext());
                // The empty string as a title falls back to the message's content.
                line.setText(message.title.isEmpty() ? message.content : message.title);
                list.addView(line);
            }
        }
        // Also reached when the store was there but its list was empty.
        if (list.getChildCount() == 0) {
            TextView empty = new TextView(getContext());
            empty.setText(AppResources.StringRes.general__notifications__empty);
            list.addView(empty);
        }
    }
}
