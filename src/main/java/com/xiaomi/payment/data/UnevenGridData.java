/*
 * Parses a server JSON response into a grid layout: a column count plus an ordered list of items,
 * each either a normal entry or a banner holding several normal entries. parseData walks the
 * "gridData" array, checks each item's "type", and hands it to parseSingleItemInfo. That method
 * picks the subclass and calls its parseFromJson. Parsed items accumulate in the public
 * mGridItemInfos list, and any JSONException raised anywhere in the tree is rethrown as
 * ResultException.
 */
package com.xiaomi.payment.data;

import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uneven grid data, deploy for server return data。
 * It is contains banner or normal item。
 */
public class UnevenGridData {

    // Grid column number, different data maybe support different column number。
    public int mGridColumnNum;

    // array of grid data
    public ArrayList<SingleGridItemInfo> mGridItemInfos = new ArrayList<SingleGridItemInfo>();

    /**
     * Base of the two item kinds; each subclass fixes mItemType in its constructor and fills the
     * span counts while parsing.
     */
    public abstract static class SingleGridItemInfo {

        public static final int ITEM_TYPE_NORMAL = 0; // normal item type
        public static final int ITEM_TYPE_BANNER = 1; // banner item type

        // Item type
        public int mItemType;

        // Item occupy area in horizontal direction.
        public int mWidthCount;

        // Item occupy area in vertical direction.
        public int mHeightCount;

        public SingleGridItemInfo(int itemType) {
            mItemType = itemType;
        }

        public static boolean isValideType(int type) {
            return type == ITEM_TYPE_NORMAL || type == ITEM_TYPE_BANNER;
        }

        public abstract boolean parseFromJson(JSONObject json) throws JSONException, PaymentException;
    }

    public static class NormalGridItemInfo extends SingleGridItemInfo {
        // item widget name
        public String mTitle;

        // item widget description
        public String mSummary;

        // item icon url
        public String mImageUrl;

        // click data
        public EntryData mEntryData;

        public NormalGridItemInfo() {
            super(ITEM_TYPE_NORMAL);
        }

        @Override
        public boolean parseFromJson(JSONObject json) throws JSONException, PaymentException {
            mTitle = json.optString("title");
            mSummary = json.optString("summary");
            // Only image is required here; title and summary become empty strings when missing,
            // and absent span counts become 0.
            mImageUrl = json.getString("image");
            mWidthCount = json.optInt("widthCount");
            mHeightCount = json.optInt("heightCount");

            // A missing or non-object "entry" throws JSONException, which parseData rethrows as
            // ResultException.
            JSONObject entryJson = json.getJSONObject("entry");
            if (entryJson != null) {
                mEntryData = new EntryData();
                mEntryData.parseEntryData(entryJson);
                return true;
            }
            return false;
        }
    }

    public static class BannerGridItemInfo extends SingleGridItemInfo {

        // array of banner data, normal item only。
        public ArrayList<NormalGridItemInfo> mInfos = new ArrayList<NormalGridItemInfo>();

        public BannerGridItemInfo() {
            super(ITEM_TYPE_BANNER);
        }

        @Override
        public boolean parseFromJson(JSONObject json) throws JSONException, PaymentException {
            mWidthCount = json.optInt("widthCount");
            mHeightCount = json.optInt("heightCount");

            // Reads the "data" array from the item object itself. An empty array returns false, so
            // the banner is dropped, while a missing array throws.
            JSONArray array = json.getJSONArray("data");
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject bannerJson = array.getJSONObject(i);
                    NormalGridItemInfo item = new NormalGridItemInfo();
                    // The child's return value is not checked, so every child object is added; a
                    // child lacking image or entry throws and aborts the whole parse.
                    item.parseFromJson(bannerJson);
                    mInfos.add(item);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Normal items keep their fields under a nested "data" object, while banners are read from the
     * item itself. For example, for {"type":1,"data":[{...},{...}]} the whole object goes to
     * BannerGridItemInfo, which then reads the array. Returns null when parseFromJson reports
     * false.
     */
    private SingleGridItemInfo parseSingleItemInfo(int type, JSONObject json)
            throws PaymentException, JSONException {
        SingleGridItemInfo item = null;
        if (type == SingleGridItemInfo.ITEM_TYPE_NORMAL) {
            item = new NormalGridItemInfo();
            json = json.getJSONObject("data");
        } else if (type == SingleGridItemInfo.ITEM_TYPE_BANNER) {
            item = new BannerGridItemInfo();
        }

        if (item == null) {
            return null;
        }

        if (!item.parseFromJson(json)) {
            return null;
        }

        return item;
    }

    public void parseData(JSONObject json) throws PaymentException {
        if (json == null) {
            return;
        }

        try {
            // gridColumn is required, while gridData is optional, and without it no items are
            // added.
            mGridColumnNum = json.getInt("gridColumn");

            JSONArray array = json.optJSONArray("gridData");
            if (array != null) {
                // Items are appended without clearing mGridItemInfos, so a second call adds to
                // earlier results, and items parsed before a failure stay in the list.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject itemInfoJson = array.getJSONObject(i);
                    int type = itemInfoJson.getInt("type");
                    if (!SingleGridItemInfo.isValideType(type)) {
                        // Only types 0 and 1 pass; any other type stops the whole parse instead of
                        // skipping that item.
                        throw new ResultException("item type is invalid, type is " + type);
                    }

                    SingleGridItemInfo item = parseSingleItemInfo(type, itemInfoJson);
                    if (item != null) {
                        mGridItemInfos.add(item);
                    }
                }
            }
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
