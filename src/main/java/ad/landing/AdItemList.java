/*
 * Holds an ordered list of landing-page items built from a JSON array. parseList turns each array
 * element into a LandingPageInfo and appends it through addItem. The accessors then expose the
 * list by index and size.
 */
package ad.landing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 廣告項目列表
 */
public class AdItemList extends AdData {

    private final List<LandingPageInfo> items = new ArrayList<>();

    /**
     * 從 JSON 陣列解析商品列表
     */
    public static AdItemList parseList(JSONArray jsonArray) {
        // A null array gives null rather than an empty list, so callers must check for both null
        // and isEmpty.
        if (jsonArray == null) {
            return null;
        }

        // Any failure on any element discards the whole list and returns null; no partial list is
        // ever returned.
        try {
            AdItemList list = new AdItemList();

            for (int i = 0; i < jsonArray.length(); i++) {
                LandingPageInfo item = LandingPageInfo.parse(jsonArray.getJSONObject(i));
                list.addItem(item);
            }

            return list;
        } catch (Throwable throwable) {
            return null;
        }
    }

    // ===== 公開方法 =====

    /**
     * 取得指定索引的項目
     */
    public LandingPageInfo getItem(int index) {
        // Backed by an ArrayList, so an index outside 0..size()-1 throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    /**
     * 添加項目
     */
    public void addItem(LandingPageInfo item) {
        items.add(item);
    }

    /**
     * 檢查列表是否為空
     */
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * 取得列表大小
     */
    public int size() {
        return items.size();
    }
}
