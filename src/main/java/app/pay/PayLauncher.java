/*
 * Builds the payment JSON by passing the order params, joined to the extra data, through
 * BaseHelper.string2JSON. It logs the order id and source and then asks the account facade to
 * request payment from the given activity.
 */
package app.pay;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.android.client.BaseHelper;

import org.json.JSONObject;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;
import app.account.visibility.AccountHelper;
import app.account.visibility.AccountManagerFacade;

public class PayLauncher {

    public static void launch(Activity activity, PayParams params) {
        assert (activity != null);

        Bundle bundle = new Bundle();
        JSONObject payData = BaseHelper.string2JSON(params.getParams() + Strings.get("")
                + params.getExtra(), Strings.get(""));
        AccountManagerFacade client = AccountHelper.getInstance(activity);
        Logger.getInstance().log(LogLevel.EVENT, Strings.get(""), String.format(Strings.get(""),
                params.getOrderId(),
                params.getSource()));
        // An empty bundle is passed and the final argument is null, so no result object is
        // supplied in this call.
        client.requestPayment(activity, params.getSource(), payData.toString(), bundle, null);
    }

}
