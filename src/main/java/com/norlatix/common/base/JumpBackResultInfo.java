/*
 * Carries a result code, an optional Bundle, a flag string and a close flag across a Parcel.
 * writeToParcel and the Parcel constructor must read and write the fields in the same order: int,
 * presence marker, bundle, string, byte.
 */
package com.norlatix.common.base;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

class JumpBackResultInfo implements Parcelable {

    int mResultCode;
    Bundle mData;
    String mFlag;
    boolean mClose;

    public JumpBackResultInfo(int resultCode, Bundle data, String flag, boolean close) {
        mResultCode = resultCode;
        mData = data;
        mFlag = flag;
        mClose = close;
    }

    private JumpBackResultInfo(Parcel in) {
        mResultCode = in.readInt();
        // A zero marker means no Bundle was written, so mData stays null.
        if (in.readInt() != 0) {
            mData = in.readBundle();
        }
        mFlag = in.readString();
        mClose = in.readByte() != 0;
    }

    public static final Creator<JumpBackResultInfo> CREATOR = new Creator<JumpBackResultInfo>() {
        public JumpBackResultInfo createFromParcel(Parcel in) {
            return new JumpBackResultInfo(in);
        }

        public JumpBackResultInfo[] newArray(int size) {
            return new JumpBackResultInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultCode);
        // The 1/0 marker lets the reader tell a null Bundle apart from an empty one.
        if (mData != null) {
            dest.writeInt(1);
            mData.writeToParcel(dest, 0);
        } else {
            dest.writeInt(0);
        }
        dest.writeString(mFlag);
        // A boolean is stored as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mClose ? 1 : 0));
    }

}
