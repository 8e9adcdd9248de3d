/*
 * Holds one table-of-contents entry and converts it to and from JSON. Both JSON constructors fill
 * the fields through readFields; one takes the page index as given, the other reads it from the
 * object. parseList gives every entry of an array the same page index. copy and clone give a
 * shallow field copy.
 */
package app.book.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;

/**
 * Aim: 存储目录章节结构化信息
 * TOC - Table Of Content
 * <p>
 */
public class TocEntry implements Cloneable {
    /**
     * 页码
     */
    public int pageIndex;
    /**
     * 标题
     */
    public String title;

    /**
     * offset within page
     */
    public long offset;

    /**
     * 是否展开
     */
    public boolean expanded;
    /**
     * 是否可见
     */
    public boolean visible;

    /**
     * 层级
     */
    public int level;

    public long updatedTime;

    /**
     * 添加目录章节
     *
     * @param pageIndex 页码
     * @param title     标题
     */
    public TocEntry(int pageIndex, String title) {
        this.pageIndex = pageIndex;
        this.title = title;
        this.offset = 0;
        this.expanded = false;
        this.visible = false;
        this.level = 0;
        this.updatedTime = 0;
    }

    /**
     * 解析json对象
     *
     * @param pageIndex 页码
     * @param jo        json对象
     */
    public TocEntry(int pageIndex, JSONObject jo) {
        this.pageIndex = pageIndex;
        readFields(jo);
    }

    public TocEntry(JSONObject jo) {
        pageIndex = jo.optInt(Strings.decode(""));
        readFields(jo);
    }

    private void readFields(JSONObject jo) {
        title = jo.optString(Strings.decode(""));
        offset = jo.optLong(Strings.decode(""));
        expanded = jo.optBoolean(Strings.decode(""), false);
        // The fallback is this.visible, which is still the field default false here because
        // neither JSON constructor sets it first.
        visible = jo.optBoolean(Strings.decode(""), this.visible);
        level = jo.optInt(Strings.decode(""), 0);
        // Missing keys take the opt defaults: 0 for numbers and false for flags.
        updatedTime = jo.optLong(Strings.decode(""));
    }

    /**
     * 转换数据列表
     *
     * @param pageIndex 页码
     * @param ja        json数组
     * @return 数据列表
     */
    public static ArrayList<TocEntry> parseList(int pageIndex, JSONArray ja) {
        // Elements that are not objects are skipped, so the list can be shorter than the array:
        // with three elements where the second is a number, two entries come back.
        ArrayList<TocEntry> model = new ArrayList<>(ja.length());
        for (int i = 0; i < ja.length(); i++) {
            try {
                TocEntry entry = new TocEntry(pageIndex, ja.getJSONObject(i));
                model.add(entry);
            } catch (JSONException e) {
            }
        }
        return model;
    }

    /**
     * 拷贝属性
     *
     * @return TocEntry
     */
    public TocEntry copy() {
        try {
            // Object.clone copies every field, so the copy shares the same title String.
            return (TocEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            // Reached only if Object.clone refuses, which it does not for a class implementing
            // Cloneable.
            return null;
        }
    }

    /**
     * 转换json对象
     *
     * @return json对象
     */
    public JSONObject toJson() {
        // A JSONException stops the writes and returns the object built so far.
        JSONObject jo = new JSONObject();
        try {
            jo.put(Strings.decode(""), pageIndex);
            jo.put(Strings.decode(""), title);
            jo.put(Strings.decode(""), offset);
            jo.put(Strings.decode(""), expanded);
            jo.put(Strings.decode(""), this.visible);
            jo.put(Strings.decode(""), level);
            jo.put(Strings.decode(""), updatedTime);
        } catch (JSONException e) {
        }
        return jo;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // copy reaches Object.clone through super, so clone and copy do not call each other in a
        // loop.
        return copy();
    }
}
