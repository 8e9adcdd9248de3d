package miuipub.payment;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the system payment service's callback interface (the vendor's SDK is not
 * published): a caller's answer channel, in this process only.
 */
public interface IPaymentManagerResponse extends IInterface {
    void onError(int code, String errorMessage, Bundle extra) throws RemoteException;

    void onResult(Bundle extra) throws RemoteException;

    abstract class Stub extends Binder implements IPaymentManagerResponse {
        private static final String DESCRIPTOR = "miuipub.payment.IPaymentManagerResponse";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPaymentManagerResponse asInterface(IBinder binder) {
            // A binder from another process gives null here; generated AIDL stubs wrap it in a
            // proxy.
            return binder == null ? null : (IPaymentManagerResponse) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
