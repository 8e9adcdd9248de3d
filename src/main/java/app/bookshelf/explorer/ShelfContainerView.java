/*
 * Holds a DownloadStore list and an empty-state view stacked in one frame, and switches between
 * them based on the books in a PageDrawableBase model. The caller creates it with the model and a
 * click listener, then calls updateContent each time the model's books change. Until the first
 * call both children keep their default visibility and the list has no items from the model. Only
 * VISIBLE and INVISIBLE are used, so both children keep their layout space.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import app.book.model.BookItem;
import app.reader.res.AppResources;

/**
 * ShelfContainerView 是一个自定义的 FrameLayout 容器，用于显示书架和空视图。
 * 它包含三个主要成员变量：
 *
 * model：PageDrawableBase 类型的变量，用于存储书架的数据模型，包括书籍列表等信息。
 * listView：DownloadStore 类型的变量，用于显示书籍列表。
 * emptyView：View 类型的变量，用于显示当没有书籍数据时的空视图。
 *
 */
public class ShelfContainerView extends FrameLayout {
    private PageDrawableBase model;
    private DownloadStore listView;
    private View emptyView;

    public ShelfContainerView(Context context, PageDrawableBase model, DownloadStore.ItemClickListener listener) {
        super(context);

        this.model = model;
        listView = new DownloadStore(context);
        listView.setOnItemClickListener(listener);

        // Inflated without attaching, then added first, so the list added next is drawn above it.
        emptyView = LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.bookshelf__recently_reading_empty_view, this, false);
        addView(emptyView);

        // The list fills the frame; gravity anchors it to the bottom, centered horizontally.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(listView, params);
    }

    /**
     * Visibility is only changed when it differs, which avoids redundant visibility updates.
     */
    private void hideView(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    private void showView(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 当 ShelfContainerView 的数据模型被更新时，可以调用 updateContent 方法来更新视图的内容。
     * 这个方法根据数据模型中是否有书籍数据，来显示或隐藏空视图，并更新书籍列表视图的内容。
     *
     * @param animate
     */
    public void updateContent(boolean animate) {
        List<BookItem> books = model.getBooks();

        // A null or empty book list shows the empty view. setItems is not called in that case, so
        // the hidden list keeps its previous items.
        if (books != null && books.size() > 0) {
            showView(listView);
            hideView(emptyView);
            listView.setItems(books, animate);
        } else {
            showView(emptyView);
            hideView(listView);
        }
    }

    /**
     * 设置当前视图以及其子视图的启用状态。
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Forwards the flag to the list and the empty view, which View.setEnabled does not do on
        // its own.
        super.setEnabled(enabled);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setEnabled(enabled);
        }
    }
}
