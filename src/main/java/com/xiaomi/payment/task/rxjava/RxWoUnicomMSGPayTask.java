/*
 * Runs a message-based payment request that also sends the device's imei and mac, then pulls the
 * order details out of the server's reply into a Result. getConnection extends the base request,
 * and parseResultInSuccess fills and checks the Result after the base parse. Result carries its
 * nine strings between processes as a Parcelable, in a fixed order.
 */
package com.xiaomi.payment.task.rxjava;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.data.Utils;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;

import org.json.JSONException;
import org.json.JSONObject;

public class RxWoUnicomMSGPayTask extends RxMessagePayTask<RxWoUnicomMSGPayTask.Result> {
    @Override
    protected Connection getConnection(SortedParameter parameter) {
        Connection connection = super.getConnection(parameter);
        SortedParameter publicParameter = connection.getParameter();
        publicParameter.add("imei", parameter.get("imei"));
        publicParameter.add("mac", parameter.get("mac"));
        return connection;
    }

    public RxWoUnicomMSGPayTask(Context activityContext, Session session) {
        // Hands Result.class to the base task as the concrete result type.
        super(activityContext, session, RxWoUnicomMSGPayTask.Result.class);
    }

    @Override
    protected void parseResultInSuccess(JSONObject json, RxWoUnicomMSGPayTask.Result resultVolatile) throws PaymentException {
        // The base parse goes first; every read below takes its value from mOrderInfoJson on the
        // same result.
        super.parseResultInSuccess(json, resultVolatile);
        try {
            // getString throws JSONException when a key is absent, so even company must be present
            // as a key; the catch turns that into a ResultException.
            resultVolatile.mAppId = resultVolatile.mOrderInfoJson.getString("appid");
            resultVolatile.mCPId = resultVolatile.mOrderInfoJson.getString("cpid");
            resultVolatile.mChannelId = resultVolatile.mOrderInfoJson.getString("channel_id");
            resultVolatile.mCompany = resultVolatile.mOrderInfoJson.getString("company");
            resultVolatile.mGameName = resultVolatile.mOrderInfoJson.getString("game");
            resultVolatile.mSoftCode = resultVolatile.mOrderInfoJson.getString("softcode");
            resultVolatile.mProps = resultVolatile.mOrderInfoJson.getString("props");
            resultVolatile.mMoney = resultVolatile.mOrderInfoJson.getString("money");
            resultVolatile.mOrderId = resultVolatile.mOrderInfoJson.getString("order_id");
            // company is optional; every other field must be non-empty
            String[] resultStrings = {resultVolatile.mAppId, resultVolatile.mCPId, resultVolatile.mChannelId, resultVolatile.mGameName, resultVolatile.mSoftCode, resultVolatile.mProps, resultVolatile.mMoney, resultVolatile.mOrderId};
            if (!Utils.checkStrings(resultStrings)) {
                throw new ResultException("result has error");
            }
        } catch (JSONException e) {
            // Both a missing key and a failed check leave the caller with a ResultException.
            throw new ResultException(e);
        }
    }

    public static class Result extends RxMessagePayTask.Result implements Parcelable {
        public static final Parcelable.Creator<RxWoUnicomMSGPayTask.Result> CREATOR = new Parcelable.Creator<RxWoUnicomMSGPayTask.Result>() {
            @Override
            public RxWoUnicomMSGPayTask.Result createFromParcel(Parcel parcel) {
                // Reads in exactly the order writeToParcel writes, which is not the field
                // declaration order; reordering either side alone shifts every later value into
                // the wrong field.
                RxWoUnicomMSGPayTask.Result result = new RxWoUnicomMSGPayTask.Result();
                result.mAppId = parcel.readString();
                result.mCPId = parcel.readString();
                result.mChannelId = parcel.readString();
                result.mCompany = parcel.readString();
                result.mGameName = parcel.readString();
                result.mSoftCode = parcel.readString();
                result.mProps = parcel.readString();
                result.mMoney = parcel.readString();
                result.mOrderId = parcel.readString();
                return result;
            }

            @Override
            public RxWoUnicomMSGPayTask.Result[] newArray(int size) {
                return new RxWoUnicomMSGPayTask.Result[size];
            }
        };
        public String mAppId;
        public String mCPId;
        public String mChannelId;
        public String mCompany;
        public String mGameName;
        public String mMoney;
        public String mOrderId;
        public String mProps;
        public String mSoftCode;

        @Override
        public int describeContents() {
            // Zero: the parcel holds only strings, no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Only these nine strings are written; fields of the base Result do not travel through
            // the parcel.
            parcel.writeString(this.mAppId);
            parcel.writeString(this.mCPId);
            parcel.writeString(this.mChannelId);
            parcel.writeString(this.mCompany);
            parcel.writeString(this.mGameName);
            parcel.writeString(this.mSoftCode);
            parcel.writeString(this.mProps);
            parcel.writeString(this.mMoney);
            parcel.writeString(this.mOrderId);
        }
    }
}
