/*
 * Starts a payment through PayLauncher from the top activity and keeps the order params and
 * callback in fields until onActivityResult delivers the outcome. pay2 must come before the
 * result; the fields hold one pending order, so a second pay2 overwrites the first. After mapping
 * the result code to success or failure, the fields are cleared. Destroying a PayActivity also
 * clears them, so a result that arrives later notifies nobody.
 */
package app.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.duokan.reader.DkApp;
import com.norlatix.sdk.NorlatixFactory;

import app.reader.core.lifecycle.ActivityCallbacks;
import app.reader.core.lifecycle.PayActivity;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class NorlaTixChannel extends PayChannel implements ActivityCallbacks {
    /**
     * The pending order's callback and params; null means no order is awaiting a result.
     */
    private PayChannelCallback callback;
    private PayParams params;

    @Override
    public String getChannelName() {
        return Strings.get("");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity instanceof PayActivity) {
            params = null;
            callback = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Released on every result, including results that are then ignored.
        NorlatixFactory.release();

        if (params == null || callback == null) {
            // With no pending order, handleError sees null fields, so it neither logs nor calls
            // back.
            handleError(17, "");
            return;
        }
        String responseData = parseResult(data);
        // Request codes 425 and 424 are handled identically; any other code notifies no one, but
        // the state is still cleared below.
        if (requestCode == 425) {
            if (resultCode == Activity.RESULT_OK) {
                onPaySuccess(responseData);
            } else {
                handleError(resultCode, responseData);
            }
        } else if (requestCode == 424) {
            if (resultCode == Activity.RESULT_OK) {
                onPaySuccess(responseData);
            } else {
                handleError(resultCode, responseData);
            }
        }
        params = null;
        callback = null;
    }

    private void onPaySuccess(String result) {
        Logger.getInstance().log(LogLevel.EVENT, Strings.get(""),
                String.format(Strings.get(""),
                        params.getOrderId(),
                        params.getSource()));
        callback.onSuccess(this, params, result);
    }

    /**
     * Returns null when the intent or its bundle is missing, and that null is then passed on as
     * the success data or the error message.
     */
    private String parseResult(Intent data) {
        if (data == null) {
            return null;
        }
        Bundle bundle = data.getBundleExtra(Strings.get(""));
        if (bundle == null) {
            return null;
        }
        String resultData = bundle.getString(Strings.get(""));
        return resultData;
    }

    private void handleError(int code, String message) {
        if (params != null) {
            Logger.getInstance().log(LogLevel.EVENT, Strings.get(""),
                    String.format(Strings.get(""),
                            params.getOrderId(),
                            params.getSource(),
                            "" + code));
        }

        if (callback != null && params != null) {
            // Code 7 counts as success and passes the message through. Code 0, which equals
            // RESULT_CANCELED, gives the generic payment failure. Any other code, such as 5, is
            // formatted into the error string.
            if (code == 7) {
                callback.onSuccess(this, params, message);
            } else if (code == 0) {
                callback.onFailure(this, params,
                        DkApp.get().getString(AppResources.StringRes.bookcity_store__shared__fail_to_pay));
            } else {
                callback.onFailure(this, params, String.format(DkApp.get().getString(AppResources.StringRes.general__shared__mi_pay_error), code));
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void pay2(PayParams params, PayChannelCallback callback) {
        this.params = params;
        this.callback = callback;

        Activity activity = DkApp.get().getTopActivity();
        // False only when there is no top activity; in that case failure is reported with an empty
        // message, and the fields stay set.
        if (activity instanceof Activity) {
            PayLauncher.launch(activity, params);
        } else {
            callback.onFailure(this, params, "");
        }
    }
}
