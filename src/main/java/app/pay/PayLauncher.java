package app.pay;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.android.client.BaseHelper;

import org.json.JSONObject;

import app.core.base.log.LogLevel;
import app.core.base.log.Logger;
import app.core.main.common.Strings;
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
        client.requestPayment(activity, params.getSource(), payData.toString(), bundle, null);
    }

}
