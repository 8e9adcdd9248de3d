package com.norlatix.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlatix.common.account.AccountLoader;
import com.norlatix.common.exception.PaymentException;
import com.xiaomi.payment.PaymentApp;

/**
 * One user's stay in the payment screens: the account it runs under. It travels with the
 * intents between the payment activities; the account is loaded again where it arrives. What one
 * step leaves for the next stays in the memory of this process.
 */
public class Session implements Parcelable {
    /**
     * Static, so every Session in this process gets this same storage, including one rebuilt from
     * a parcel. The parcel does not carry it.
     */
    private static final MemoryStorage sMemoryStorage = new MemoryStorage();

    private final AccountLoader mAccountLoader;

    public Session(AccountLoader accountLoader) {
        mAccountLoader = accountLoader;
    }

    public AccountLoader getAccountLoader() {
        return mAccountLoader;
    }

    public String getUserId() {
        return mAccountLoader.getUserId();
    }

    /** What the steps of this process leave for each other, by process id. */
    public MemoryStorage getMemoryStorage() {
        return sMemoryStorage;
    }

    /** The settings this user keeps on the device. */
    public SharedPreferences getUserPreferences() {
        // One preferences file per user id, e.g. user "42" uses "mibi_user_42", so each user on
        // the device keeps separate settings.
        return PaymentApp.getApp().getSharedPreferences("mibi_user_" + getUserId(), Context.MODE_PRIVATE);
    }

    /**
     * RxBasePaymentTask calls this before every request, and calls reload when the service token
     * has expired.
     */
    public void load(Context context) throws PaymentException {
        mAccountLoader.load(context);
    }

    public void reload(Context context) throws PaymentException {
        mAccountLoader.reload(context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the account loader goes into the parcel. writeToParcel and createFromParcel must
        // keep this single field in step.
        dest.writeParcelable(mAccountLoader, flags);
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            // Reads with this class's loader so that the AccountLoader class written by
            // writeToParcel can be found.
            return new Session((AccountLoader) source.readParcelable(Session.class.getClassLoader()));
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
