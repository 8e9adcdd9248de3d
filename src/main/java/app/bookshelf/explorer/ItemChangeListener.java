package app.bookshelf.explorer;

import java.util.List;

import app.book.model.DbRecord;
import app.book.model.ShelfCategory;

/**
 * 项目变更监听器接口
 *
 */
public interface ItemChangeListener {
    /**
     * 项目添加回调
     * @param category 分类
     * @param item 被添加的项目
     */
    void onItemAdded(ShelfCategory category, Object item);

    /**
     * 项目移动回调
     * @param item 被移动的项目
     * @param newIndex 新位置
     */
    void onItemMoved(Object item, int newIndex);

    /**
     * 项目替换回调
     * @param items 当前项目列表
     * @param item 项目
     * @param other 另一个项目
     * @param index 索引
     */
    void onItemReplaced(List<DbRecord> items, Object item, Object other, int index);
}
