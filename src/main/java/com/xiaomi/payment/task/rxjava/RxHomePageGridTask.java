/*
 * Loads the content of the wallet home screen in three parts. Discount banners and guides are
 * optional arrays whose items each carry an "entry" object. The business grid is an optional
 * object handed to UnevenGridData to parse. The lists start empty, and the grid stays null when
 * the server sends none.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.data.MibiConstants;
import com.xiaomi.payment.data.UnevenGridData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Asks for the wallet home's content: the discounts banner, the guides and the business grid. */
public class RxHomePageGridTask extends RxBasePaymentTask<RxHomePageGridTask.Result> {

    public static class Result {
        public ArrayList<DiscountsItemData> mDiscountsData = new ArrayList<DiscountsItemData>();
        public ArrayList<GuideItemType> mGuideItemInfos = new ArrayList<GuideItemType>();
        // null where the server sends no grid
        public UnevenGridData mBusinessData;

        public static class DiscountsItemData {
            public String mImageUrl;
            public EntryData mDiscountsEntryData;
        }

        public static class GuideItemType {
            public String mTitle;
            public String mSummary;
            public String mImageUrl;
            public EntryData mGuideEntryData;
        }
    }

    public RxHomePageGridTask(Context context, Session session) {
        super(context, session, Result.class);
    }

    @Override
    protected Connection getConnection(SortedParameter parameter) {
        return ConnectionFactory.createConnection(mContext, mSession, MibiConstants.getUrl("homepage/grid"));
    }

    /**
     * Every banner and guide item must carry an "entry" object. getJSONObject throws when it is
     * missing, and that rejects the whole answer.
     */
    private static EntryData entry(JSONObject json) throws JSONException, PaymentException {
        EntryData entry = new EntryData();
        entry.parseEntryData(json.getJSONObject("entry"));
        return entry;
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, Result result) throws PaymentException {
        try {
            JSONArray discounts = json.optJSONArray("discounts");
            // The null check sits in the loop condition, so a missing array simply adds no items.
            for (int i = 0; discounts != null && i < discounts.length(); i++) {
                Result.DiscountsItemData item = new Result.DiscountsItemData();
                item.mImageUrl = discounts.getJSONObject(i).optString("image");
                // The image is optional and falls back to optString's default. The entry is
                // required.
                item.mDiscountsEntryData = entry(discounts.getJSONObject(i));
                result.mDiscountsData.add(item);
            }
            JSONArray guides = json.optJSONArray("guides");
            for (int i = 0; guides != null && i < guides.length(); i++) {
                JSONObject guide = guides.getJSONObject(i);
                Result.GuideItemType item = new Result.GuideItemType();
                item.mTitle = guide.optString("title");
                item.mSummary = guide.optString("summary");
                item.mImageUrl = guide.optString("image");
                item.mGuideEntryData = entry(guide);
                result.mGuideItemInfos.add(item);
            }
        } catch (JSONException e) {
            throw new ResultException(e);
        }
        // This part is parsed after the try block, so a failure while parsing the grid is not
        // wrapped in ResultException.
        JSONObject business = json.optJSONObject("business");
        if (business != null) {
            result.mBusinessData = new UnevenGridData();
            // The grid object is created before it is parsed, so a parse that fails part-way can
            // leave a partly filled mBusinessData on the result.
            result.mBusinessData.parseData(business);
        }
    }
}
