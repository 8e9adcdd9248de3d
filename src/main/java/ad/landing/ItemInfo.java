/*
 * Builds a product record from JSON. Every instance comes from parse, because the constructor is
 * private. String fields are read with optString, so missing keys become empty strings. Kind and
 * level are either read as numbers or, when categoryCode splits into four segments, derived from a
 * type code through classifyKind and classifyLevel. List fields go through parseStringList and
 * ProductTag.parseList, so after a successful parse they are non-null. Equality depends only on
 * itemId.
 */
package ad.landing;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * 商品資訊模型
 */
public class ItemInfo extends AdData {

    private ItemInfo() {
    }

    // ===== 屬性 =====

    public static int TYPE_ONE = 1;
    public static int TYPE_TWO = 2;

    public boolean hasCoupon = false;
    public boolean featured = false;
    public boolean selected = false;

    public List<String> badges;
    public String brand;
    public List<String> categories;
    public String categoryCode;
    public String categoryName;
    public String color;
    public String couponText;
    public String description;
    public String extra;
    public List<String> imageUrls;
    public String imageUrl;
    public String itemId;
    public List<String> keywords;
    public int kind;
    public int level;
    public String material;
    public String origin;
    public String title;
    public String subtitle = "";
    public String sellerName;
    public String shopId;
    public int sortOrder;
    public String size;
    public String sku;

    public List<ProductTag> tags;
    public List<String> tagNames;
    public List<String> thumbUrls;
    public String typeText;

    public long timestamp;


    // ===== 解析方法 =====

    private static boolean hasFourSegments(String text) {
        // String.split drops trailing empty segments, so a trailing separator does not raise the
        // count toward four.
        String[] segments = text.split(Strings.decryptPattern(""));
        return segments.length == 4;
    }

    /**
     * Maps a type code to 0, TYPE_ONE or TYPE_TWO. The TYPE_TWO group is tested first, so a code
     * that matched both groups would yield TYPE_TWO.
     */
    private static int classifyKind(String categoryCode) {
        if (TextUtils.isEmpty(categoryCode)) {
            return 0;
        }

        // 根據分類代碼判斷類型
        if (categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt("")) ||
            TextUtils.equals(categoryCode, Strings.decrypt(""))) {
            return TYPE_TWO;
        }

        if (categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt("")) ||
            TextUtils.equals(categoryCode, Strings.decrypt(""))) {
            return TYPE_ONE;
        }

        return 0;
    }

    /**
     * Maps a type code to 6, 7, 4, 60 or 0. There is no empty check here, so the argument must be
     * non-null; parse passes typeText from optString, which is never null.
     */
    private static int classifyLevel(String categoryCode) {
        if (categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt(""))) {
            return 6;
        }

        if (categoryCode.contentEquals(Strings.decrypt("")) ||
            categoryCode.contentEquals(Strings.decrypt(""))) {
            return 7;
        }

        if (categoryCode.contentEquals(Strings.decrypt("")) || categoryCode.contentEquals(Strings.decrypt(""))) {
            return 4;
        }

        if (TextUtils.equals(categoryCode, Strings.decrypt("")) ||
            TextUtils.equals(categoryCode, Strings.decrypt(""))) {
            return 60;
        }

        return 0;
    }

    /**
     * Never returns null. If an element fails to read, the strings collected before it are kept
     * and the rest are skipped.
     */
    private static List<String> parseStringList(JSONArray jsonArray) {
        List<String> resultList = new ArrayList<>();

        if (jsonArray == null) {
            return resultList; // 回傳空列表
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                resultList.add(jsonArray.getString(i));
            }
        } catch (Throwable throwable) {
            // 忽略解析錯誤
        }

        return resultList;
    }

    /**
     * Malformed JSON text, including null, ends up as null instead of an exception.
     */
    public static ItemInfo parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            return parse(json);
        } catch (Throwable throwable) {
            // 解析失敗
        }
        return null;
    }

    /**
     * 從 JSONObject 解析商品資訊
     */
    public static ItemInfo parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        // Any exception while filling fields makes the whole parse return null, so callers never
        // see a half-filled record.
        try {
            ItemInfo productEntity = new ItemInfo();

            productEntity.itemId = json.optString(Strings.decrypt(""));
            productEntity.title = json.optString(Strings.decrypt(""));
            productEntity.imageUrl = json.optString(Strings.decrypt(""));
            productEntity.categoryCode = json.optString(Strings.decrypt(""));
            productEntity.shopId = json.optString(Strings.decrypt(""));

            // 根據不同格式處理 kind 和 level（可能在 JSON 中或根據 code 推斷）
            if (hasFourSegments(productEntity.categoryCode)) {
                productEntity.typeText = json.optString(Strings.decrypt(""));
                productEntity.level = classifyKind(productEntity.typeText);
                productEntity.kind = classifyLevel(productEntity.typeText);
                productEntity.tags = ProductTag.parseList(json.optJSONArray(Strings.decrypt("")));
            } else {
                productEntity.level = json.optInt(Strings.decrypt(""));
                productEntity.kind = json.optInt(Strings.decrypt(""));
                productEntity.tags = ProductTag.parseList(json.optJSONArray(Strings.decrypt("")));
            }

            // This replaces the "" field initializer; optString still yields a non-null string.
            productEntity.subtitle = json.optString(Strings.decrypt(""));
            productEntity.categoryName = json.optString(Strings.decrypt(""));
            productEntity.brand = json.optString(Strings.decrypt(""));
            productEntity.couponText = json.optString(Strings.decrypt(""));
            productEntity.sellerName = json.optString(Strings.decrypt(""));

            productEntity.imageUrls = parseStringList(json.optJSONArray(Strings.decrypt("")));
            productEntity.thumbUrls = parseStringList(json.optJSONArray(Strings.decrypt("")));
            productEntity.tagNames = parseStringList(json.optJSONArray(Strings.decrypt("")));
            productEntity.keywords = parseStringList(json.optJSONArray(Strings.decrypt("")));
            productEntity.badges = parseStringList(json.optJSONArray(Strings.decrypt("")));
            productEntity.categories = parseStringList(json.optJSONArray(Strings.decrypt("")));

            JSONObject couponJson = json.optJSONObject(Strings.decrypt(""));
            // hasCoupon stays false unless the nested coupon object exists and its flag is true.
            if (couponJson != null) {
                productEntity.hasCoupon = couponJson.optBoolean(Strings.decrypt(""));
            }

            productEntity.origin = json.optString(Strings.decrypt(""));
            productEntity.sku = json.optString(Strings.decrypt(""));
            productEntity.color = json.optString(Strings.decrypt(""));
            productEntity.size = json.optString(Strings.decrypt(""));
            productEntity.material = json.optString(Strings.decrypt(""));
            productEntity.description = json.optString(Strings.decrypt(""));
            productEntity.extra = json.optString(Strings.decrypt(""));

            JSONObject timeJson = json.optJSONObject(Strings.decrypt(""));
            if (timeJson != null) {
                // The timestamp stays 0 when the nested time object or its value is absent.
                productEntity.timestamp = timeJson.optLong(Strings.decrypt(""), 0L);
            }

            return productEntity;
        } catch (Throwable throwable) {
            // 解析失敗
        }
        return null;
    }

    // ===== 公開方法 =====

    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    /**
     * True for 4, 60 or 7, which are values classifyLevel can produce; 6 and 0 are not
     * highlighted.
     */
    public boolean isKindHighlighted() {
        return kind == 4 || kind == 60 || kind == 7;
    }

    @Override
    public boolean equals(Object obj) {
        // This also covers null, which fails instanceof and so compares unequal.
        if (!(obj instanceof ItemInfo)) {
            return false;
        }
        ItemInfo productEntity = (ItemInfo) obj;
        // Two records with the same itemId are equal regardless of every other field.
        return TextUtils.equals(itemId, productEntity.itemId);
    }

    @Override
    public String toString() {
        return itemId + Strings.decrypt("") +
               shopId + Strings.decrypt("") +
               title + Strings.decrypt("") +
               description + Strings.decrypt("") +
               kind;
    }
}
