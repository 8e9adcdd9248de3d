/*
 * Shows the user's feedback threads in a load-state list backed by the threads field. The adapter
 * reads that list each time it redraws, so callers change it through getThreads or
 * update(ThreadInfo) and then call update to redraw. A posted thread replaces every entry with the
 * same id and goes to the top.
 */
package app.ui.settings;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.api.book.ThreadInfo;
import app.reader.ui.widget.ListViewAdapter;
import app.reader.ui.widget.LoadState;
import framework.page.BasePage;
import framework.page.PageHost;

/** The user's own feedback: the threads posted, newest first, each with its date and replies. */
public class PageContent extends BasePage {
    private final List<ThreadInfo> threads = new ArrayList<>();
    private final LoadState listView;

    public PageContent(PageHost host) {
        super(host);
        listView = new LoadState(host);
        listView.setAdapter(new ListViewAdapter() {
            @Override
            public int getItemCount() {
                return threads.size();
            }

            @Override
            public View getItemView(int index, View convertView, ViewGroup parent) {
                ThreadInfo thread = threads.get(index);
                TextView row = new TextView(getContext());
                // mDateLine is taken as seconds and multiplied by 1000 for Date's milliseconds, so
                // 1000000 becomes 1000000000. Each row shows the subject, then the date in the
                // device's format and the reply count.
                row.setText(thread.mSubject + "\n" + DateFormat.getDateFormat(getContext()).format(new Date(thread.mDateLine * 1000))
                        + "  " + thread.mReplyCount);
                return row;
            }

            @Override
            public View getEmptyView(View view, ViewGroup group) {
                return null;
            }

            @Override
            protected void onClearItems() {
            }

            @Override
            public Object getItem(int index) {
                return threads.get(index);
            }

            @Override
            protected void onLoadMoreItems(int count) {
            }
        });
        setContentView(listView);
    }

    public List<ThreadInfo> getThreads() {
        return threads;
    }

    /** Shows the list as it is now. */
    public void update(int from) {
        listView.getAdapter().notifyDataChanged();
    }

    /** A thread posted: it goes first, in place of an older copy of it. */
    public void update(ThreadInfo thread) {
        // The loop walks backwards so that a removal does not shift the entries still to be
        // checked. Every copy with the same thread id goes, not just the first.
        for (int i = threads.size() - 1; i >= 0; i--) {
            if (threads.get(i).mThreadId.equals(thread.mThreadId)) {
                threads.remove(i);
            }
        }
        threads.add(0, thread);
        update(0);
    }
}
