/*
 * Long-pressing a row toggles its selection in the single group 0, whatever the current view mode.
 */
package app.ui.settings;

import android.view.View;

import app.core.ui.scroll.AdapterView2;

class MessagePushLongPressListener implements AdapterView2.ItemLongPressListener {
    final MessagePushList pushList;
    final MessagePushView view;

    MessagePushLongPressListener(MessagePushList pushList, MessagePushView view) {
        this.pushList = pushList;
        this.view = view;
    }

    @Override
    public void onItemLongPress(AdapterView2 parent, View view, int position) {
        pushList.toggleChild(0, position);
    }
}
