package com.norlatix.common.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import miuipub.payment.IPaymentManagerResponse;

/**
 * Callback response used to return the result of the request to the caller.
 */
public class PaymentResponse implements Parcelable {
    /**
     * IPaymentManagerResponse
     */
    private IPaymentManagerResponse mPaymentResponse;

    /**
     * Creates payment response.
     *
     * @param paymentResponse
     *         IPaymentManagerResponse used by the PaymentResponse, it can be null
     */
    public PaymentResponse(IPaymentManagerResponse paymentResponse) {
        mPaymentResponse = paymentResponse;
    }

    /**
     * 获取PaymentResponse是否能正常工作<br/>.
     * PaymentResponse有可能会因为调用者的进程结束而无法正常工作<br/>.
     *
     * @return 为true时PaymentResponse能够正常返回结果
     */
    public boolean canResponse() {
        // With no remote callback there is nobody to reply to.
        if (mPaymentResponse == null) {
            return false;
        }

        // pingBinder returns false once the caller's process has died.
        return mPaymentResponse.asBinder().pingBinder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Handles an error from the service.
     *
     * @param code
     *         error code
     * @param errorMessage
     *         error message
     */
    public void onError(int code, String errorMessage) {
        onError(code, errorMessage, null);
    }

    /**
     * Handles an error from the service.
     *
     * @param code
     *         error code
     * @param errorMessage
     *         error message
     * @param extra
     *         additional parameters to the service
     */
    public void onError(int code, String errorMessage, Bundle extra) {
        // Without a remote callback the error is dropped.
        if (mPaymentResponse == null) {
            return;
        }

        // An empty Bundle is sent so the remote side always receives a non-null extra.
        if (extra == null) {
            extra = new Bundle();
        }

        // A RemoteException means the caller is gone, so nothing more can be reported and it is
        // ignored.
        try {
            mPaymentResponse.onError(code, errorMessage, extra);
        } catch (RemoteException e) {
            // ignored
        }
    }

    /**
     * 处理服务端返回的结果
     *
     * @param extra
     *         服务端返回的参数
     */
    public void onResult(Bundle extra) {
        // Without a remote callback the result is dropped.
        if (mPaymentResponse == null) {
            return;
        }

        try {
            mPaymentResponse.onResult(extra);
        } catch (RemoteException e) {
            // ignored
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null binder is written when there is no callback; asInterface turns it back into null,
        // so the null state survives parceling.
        dest.writeStrongBinder(mPaymentResponse != null ? mPaymentResponse.asBinder() : null);
    }

    /**
     * Creator
     */
    public static final Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>() {

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }

        @Override
        public PaymentResponse createFromParcel(Parcel source) {
            return new PaymentResponse(source);
        }
    };

    /**
     * Creates payment response.
     *
     * @param source
     *         source data of payment response
     */
    private PaymentResponse(Parcel source) {
        // The binder read here comes from another process; the methods above treat a null value as
        // nothing to reply to.
        mPaymentResponse =
                IPaymentManagerResponse.Stub.asInterface(source.readStrongBinder());
    }
}
