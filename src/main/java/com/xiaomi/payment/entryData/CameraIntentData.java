/*
 * Carries an id, a prompt string and a list of integers between Android components as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, and CREATOR lets the platform rebuild instances from a Parcel.
 */
package com.xiaomi.payment.entryData;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CameraIntentData implements Parcelable {

    public int mId;
    public String mPrompt;
    public ArrayList<Integer> mRange;

    public CameraIntentData(int id, String prompt, ArrayList<Integer> range) {
        this.mId = id;
        this.mPrompt = prompt;
        this.mRange = range;
    }

    public CameraIntentData(Parcel in) {
        mId = in.readInt();
        mPrompt = in.readString();
        // This read must stay in step with writeList in writeToParcel, because reordering either
        // side breaks decoding of the parcel.
        mRange = in.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mPrompt);
        dest.writeList(mRange);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CameraIntentData> CREATOR = new Parcelable.Creator<CameraIntentData>() {

        @Override
        public CameraIntentData createFromParcel(Parcel source) {
            return new CameraIntentData(source);
        }

        @Override
        public CameraIntentData[] newArray(int size) {
            return new CameraIntentData[size];
        }
    };

}
