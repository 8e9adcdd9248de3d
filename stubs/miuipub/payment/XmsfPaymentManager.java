package miuipub.payment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.payment.entry.EntryManager;

/**
 * Stand-in for the system payment service's client (the vendor's SDK and service are not
 * published). There is no system wallet: both ways go to the wallet that the app carries. The
 * payment centre is its local entry "mibi.milicenter"; an order is paid in its
 * {@code com.xiaomi.payment.ui.PaymentActivity}, started for result 424 with the order as
 * {@code payment_pay_order}. With no listener the calling activity starts it and gets the answer
 * as its own result, as with the system service; a listener hears it from a fragment of the
 * stand-in's own: RESULT_OK with the bundle {@code payment_result} is paid, anything else is not
 * (code 4, cancelled).
 */
public class XmsfPaymentManager {
    public static final int REQUEST_PAY = 424;
    public static final int ERROR_CANCELED = 4;
    private static final String TAG = "miuipub.payment.request";

    private boolean useSystem = true;

    private XmsfPaymentManager() {
    }

    public static XmsfPaymentManager get(Context context) {
        return new XmsfPaymentManager();
    }

    public void setUseSystem() {
        useSystem = true;
    }

    public void setUseLocal() {
        useSystem = false;
    }

    public void gotoMiliCenter(Activity activity) {
        EntryManager.getInstance().enterLocal("mibi.milicenter", activity, null, -1);
    }

    public void payForOrder(Activity activity, String orderId, String signature, Bundle extras,
            IXmsfPaymentListener listener) {
        Intent intent = new Intent().setComponent(new ComponentName(activity,
                "com.xiaomi.payment.ui.PaymentActivity"));
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("payment_pay_order", signature);
        if (listener == null) {
            activity.startActivityForResult(intent, REQUEST_PAY);
            return;
        }
        ResultFragment fragment = new ResultFragment();
        fragment.orderId = orderId;
        fragment.intent = intent;
        fragment.listener = listener;
        activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    /** Starts the payment screen and hands its answer on, then goes away. */
    public static class ResultFragment extends Fragment {
        String orderId;
        Intent intent;
        IXmsfPaymentListener listener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (intent == null) {
                // brought back after the process died: the caller is gone
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            startActivityForResult(intent, REQUEST_PAY);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PAY) {
                return;
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (listener == null) {
                return;
            }
            Bundle result = data == null ? null : data.getBundleExtra("payment_result");
            if (resultCode == Activity.RESULT_OK && result != null) {
                listener.onSuccess(orderId, result);
            } else {
                listener.onFailed(orderId, ERROR_CANCELED, result == null ? null : result.getString("result"), result);
            }
        }
    }
}
