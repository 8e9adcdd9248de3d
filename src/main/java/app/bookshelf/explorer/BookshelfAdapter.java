/*
 * Supplies bookshelf records to an AdapterView2 as item views. It keeps its own ordered list,
 * which insert, remove, move and drag calls edit in place, followed by the matching range
 * notification. With an available SharePlatform, a PageListMerger from the provider merges
 * incoming lists and lays out the grid, and a ViewHandler receives the views of ViewShelfItem
 * records. Otherwise a PassthroughBookFilter is used and there is no handler. isGridMode decides
 * both which view class a book or category record becomes and whether a recycled view can be
 * reused. Once onDetached has run, later list updates replace the list outright instead of merging
 * it.
 */
package app.bookshelf.explorer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.book.model.BookItem;
import app.book.model.PageRange;
import app.book.model.DbRecord;
import app.book.model.ShelfCategory;
import app.book.model.ViewShelfItem;
import app.share.platform.SharePlatform;
import app.view.autolog.AutoLogger;
import app.reader.core.util.Strings;
import app.reader.core.ui.reading.AdViewListener;
import app.reader.core.ui.reading.ad.ViewHandler;
import framework.page.FeatureHost;
import app.core.ui.scroll.AdapterView2;

/**
 * 书架适配器
 *
 */
public class BookshelfAdapter extends AdapterView2.Adapter implements AdViewListener {
    private final Context context;
    private final PageListMerger arranger;
    private final BookStore selectManager;
    private final ViewHandler viewCallback;
    private final String groupKey;
    /**
     * Backing list for getItem, getCount and every edit method. It is final and created here, so
     * it is never null.
     */
    private final ArrayList<DbRecord> items = new ArrayList<DbRecord>();
    /**
     * Compared by identity when a view is built; only this exact instance is marked Draged.
     */
    private DbRecord draggedItem = null;
    /**
     * When true, getView passes a null convertView, so every bind builds a fresh view.
     */
    private boolean disableReuse = false;
    public ItemChangeListener listener;
    /**
     * Set by onDetached and never cleared. From then on updateItems copies new lists instead of
     * merging them.
     */
    private boolean detached = false;
    /**
     * The last parent passed to getView; getItemRect reads its children.
     */
    private ViewGroup shownIn = null;

    public BookshelfAdapter(List<DbRecord> items, Context context, String groupId) {
        this(items, context, groupId, null, null);
    }

    public BookshelfAdapter(List<DbRecord> items, Context context, String groupId, SharePlatform provider, ViewHandler viewCallback) {
        this.context = context;
        // Looked up once. createItemView asks it on every bind whether selection mode is active.
        selectManager = FeatureHost.of(this.context).queryFeature(BookStore.class);

        // 添加分享视图提供者
        if (provider != null && provider.isAvailable()) {
            // The merger and the view handler both come from the provider path. In the fallback
            // branch viewCallback is null, so ViewShelfItem views are returned without attachView.
            this.arranger = provider.createSharer(context,viewCallback);
            this.viewCallback = viewCallback;
        } else {
            this.arranger = new PassthroughBookFilter();
            this.viewCallback = null;
        }

        if (this.viewCallback != null) {
            // Registers this adapter as the handler's callback listener.
            this.viewCallback.setCallback(this);
        }

        // Runs before groupKey is assigned, so isGridMode during this first fill compares against
        // a null groupKey.
        setItems(items);
        this.groupKey = groupId;
    }

    /**
     * 更新项目
     * @param newItems 新项目列表
     * @param animate 是否动画
     */
    private void updateItems(List<DbRecord> newItems, boolean animate) {
        // A null list is ignored entirely: the current items stay and no change is notified.
        if (newItems != null) {
            // Merging happens only when the adapter is still attached, in grid mode, and the new
            // list is non-empty. An empty list takes the else branch and clears the items.
            if (!detached && isGridMode() && newItems.size() != 0) {
                // The merge result is computed before items is cleared, because the merger
                // receives the current list as its first argument.
                List<DbRecord> result = arranger.mergeItems(items, newItems, animate);
                items.clear();
                items.addAll(result);
            } else {
                items.clear();
                items.addAll(newItems);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * 是否网格模式
     * @return 是否网格模式
     */
    private boolean isGridMode() {
        // Grid mode needs PageRange to be enabled and a group key that is not equal to the one key
        // excluded here.
        return PageRange.getInstance().isEnabled() && !TextUtils.equals(groupKey, Strings.get(""));
    }

    private void refreshLayout() {
        // Hands the current list and this adapter to the merger.
        arranger.populateGrid(items, this);
    }

    /**
     * A recycled view is reused only when its class matches the current mode. A null view or any
     * other class makes createItemView build a new one.
     */
    private boolean canReuseView(View v) {
        boolean reusable = true;

        if (v instanceof BookshelfListItemView && isGridMode()) {
            reusable = true;
        } else if (v instanceof app.main.reader.ui.bookshelf.PageRange && !isGridMode()) {
            reusable = true;
        } else {
            reusable = false;
        }

        return reusable;
    }

    private View createItemView(int position, View convertView, ViewGroup parent) {
        DbRecord item = (DbRecord) getItem(position);
        BookItemBase view = null;

        // Books and categories get a BookItemBase view. A ViewShelfItem instead returns the view
        // the record itself supplies.
        if (item instanceof BookItem || item instanceof ShelfCategory) {
            if (canReuseView(convertView)) {
                view = (BookItemBase) convertView;
            } else {
                if (isGridMode()) {
                    view = new BookshelfListItemView(context);
                } else {
                    view = new app.main.reader.ui.bookshelf.PageRange(context);
                }

                // Logging is only set up when a view is newly created and the group key is
                // non-empty. For one specific key, an extra pair records the platform name in
                // lower case.
                if (!TextUtils.isEmpty(groupKey)) {
                    AutoLogger.getInstance().logViewWithPair(view, Strings.get(""), groupKey);
                    if (TextUtils.equals(Strings.get(""), groupKey))
                        AutoLogger.getInstance().logViewWithPair(view, Strings.get(""),
                                PageRange.getInstance().getPlatform().toString().toLowerCase());
                }
            }

            // When the select manager reports loaded, the view is put in select mode. A book's
            // count is 1 or 0 depending on whether it is contained; a category's value comes from
            // indexOfGroup.
            if (selectManager.isLoaded()) {
                int selectedCount = 0;
                view.setInSelectMode(true);

                if (item instanceof BookItem) {
                    selectedCount = selectManager.containsItem((BookItem) item) ? 1 : 0;
                } else if (item instanceof ShelfCategory) {
                    selectedCount = selectManager.indexOfGroup((ShelfCategory) item);
                }

                view.setSelectedCountInEditMode(selectedCount);
            } else {
                view.setInSelectMode(false);
            }

            if (view instanceof BookItemBase) {
                view.setItemData(item);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, 1
            );
            view.setLayoutParams(params);

            // An equal but distinct record is still shown as Normal, because this comparison is by
            // identity.
            ItemStatus status = item == draggedItem ? ItemStatus.Draged : ItemStatus.Normal;
            view.setItemStatus(status);
        } else if (item instanceof ViewShelfItem) {
            // The record owns its view. When a handler exists it is given the view before the view
            // is returned.
            View itemView = ((ViewShelfItem) item).getView();
            if (viewCallback != null) {
                viewCallback.attachView(itemView);
            }

            return itemView;
        }

        return view;
    }

    /**
     * 设置是否禁用视图复用
     * @param disable 是否禁用
     */
    public void setDisableReuse(int total, boolean disable) {
        // Takes effect on the next getView call; views already bound are untouched.
        disableReuse = disable;
    }

    /**
     * 设置监听器
     * @param listener 监听器
     */
    public void setListener(ItemChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 添加项
     * @param category 分类
     * @param item 项
     */
    public void prependItem(ShelfCategory category, DbRecord item) {
        // The insert at position 0 and the listener callback both happen only when a listener is
        // set. The insertion notification below is sent either way.
        if (listener != null) {
            items.add(0, item);
            listener.onItemAdded(category, item);
        }

        notifyItemRangeInserted(0, 1);
    }

    /**
     * 移除项
     * @param item 项
     */
    public void removeItem(DbRecord item) {
        // Searches by identity and removes only the first match. A record that is not in the list
        // leaves everything unchanged.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == item) {
                items.remove(i);
                notifyItemRangeRemoved(i, 1);
                break;
            }
        }
    }

    public void setDraggedItem(DbRecord item, boolean remove) {
        DbRecord prev = draggedItem;
        draggedItem = item;

        // Clearing the drag with remove set drops the record that was being dragged. For example,
        // dragging A and then calling setDraggedItem(null, true) removes A.
        if (item == null && remove) {
            removeItem(prev);
        }
    }

    /**
     * 移动项
     * @param item 项
     * @param newPos 新位置
     */
    public void moveItem(final DbRecord item, int newPos) {
        if (item == null) {
            return;
        }

        // The old index is taken before removal. The target is clamped against the shortened list.
        // For example, with 5 items, moving index 1 to newPos 9 gives size 4 after removal and
        // newIndex 4, which is the end.
        int index = items.indexOf(item);
        items.remove(index);
        int newIndex = Math.min(items.size(), newPos);
        items.add(newIndex, item);

        if (listener != null) {
            listener.onItemMoved(item, newIndex);
        }

        notifyItemRangeMoved(index, 1, newIndex);
    }

    /**
     * 替换项
     * @param item2 项2
     * @param item1 项1
     * @param newIndex 新索引
     */
    public void replaceItem(DbRecord item2, DbRecord item1, int newIndex) {
        // The listener performs the replacement on the live list it receives. Afterwards the
        // position of item2 is reported as changed, and any Throwable from that step is swallowed.
        if (listener != null) {
            listener.onItemReplaced(items, item2, item1, newIndex);
        }

        try {
            int index = items.indexOf(item2);
            notifyItemRangeChanged(index, 1);
        } catch (Throwable e) { }
    }

    /**
     * 是否相同项
     * @param newItems 新项
     * @return 是否相同
     */
    public boolean isSameItems(final List<DbRecord> newItems) {
        return GridLayoutUtils.sameItems(items, newItems);
    }

    /**
     * 获取项数量
     * @return 项数量
     */
    public int getSize() {
        return items.size();
    }

    /**
     * 设置项
     * @param newItems 新项列表
     */
    public void setItems(List<DbRecord> newItems) {
        updateItems(newItems, false);
    }

    /**
     * 索引项
     * @param item 项
     * @return 索引
     */
    public int indexOfItem(final DbRecord item) {
        return items.indexOf(item);
    }

    /**
     * 设置项动画
     * @param newItems 新项列表
     */
    public void setItemsAnimated(List<DbRecord> newItems) {
        updateItems(newItems, true);
    }

    /**
     * 获取计数
     * @return 计数
     */
    @Override
    public int getCount() {
        // items is never null, so this always returns its size.
        return items == null ? 0 : items.size();
    }

    /**
     * 获取视图
     * @param position 位置
     * @param convertView 转换视图
     * @param parent 父视图
     * @return 视图
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Children may draw outside their bounds, for example while an item is dragged. The parent
        // is recorded on every call, so getItemRect uses the most recent one.
        parent.setClipChildren(false);
        shownIn = parent;
        View view = createItemView(position, disableReuse ? null : convertView, parent);
        // Replaces the layout params set in createItemView, so every item, including ViewShelfItem
        // views, ends up MATCH_PARENT wide and WRAP_CONTENT tall.
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        return view;
    }

    /**
     * 获取项
     * @param position 位置
     * @return 项
     */
    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    /** Where the item's view is in the view that shows the items (empty while it is not shown). */
    public android.graphics.Rect getItemRect(int position) {
        android.graphics.Rect rect = new android.graphics.Rect();
        // The adapter position is used directly as the child index. An out-of-range index makes
        // getChildAt return null, which leaves the rect empty.
        View view = shownIn == null ? null : shownIn.getChildAt(position);
        if (view != null) {
            view.getHitRect(rect);
        }
        return rect;
    }

    /**
     * 获取拖拽项
     * @return 拖拽项
     */
    public DbRecord getDraggedItem() {
        return draggedItem;
    }

    /**
     * 分离
     */
    @Override
    public void onDetached() {
        // The flag is set before the layout is refreshed and stays set, so every later updateItems
        // call skips merging.
        detached = true;

        refreshLayout();
    }
}
