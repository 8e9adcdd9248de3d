/*
 * Pays through the Alipay SDK on a new background thread and hands the raw result to a Handler on
 * the main looper. That handler extracts a status and a message with a regex, logs them, and
 * reports success or failure to the callback. parseParams turns the order parameter string into
 * decoded key/value pairs, used only to pull one value for the log lines. If PayTask throws, the
 * failure is logged, the exception text goes to the handler, and the callback also receives a
 * connection-failure message directly from the pay thread.
 */
package app.pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.duokan.reader.DkApp;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class AlipayChannel extends PayChannel {

    /**
     * Splits the string into pieces and cuts each piece at its first assignment separator. Each
     * piece must contain that separator, or substring(0, -1) throws. Insertion order is kept, a
     * repeated key keeps its last value, and a pair that hits UnsupportedEncodingException is
     * skipped.
     */
    public static Map<String, String> parseParams(String result) {
        Map<String, String> paramMap = new LinkedHashMap<>();
        String[] params = result.split(Strings.get(""));
        for (String param : params) {
            int assign = param.indexOf(Strings.get(""));
            try {
                paramMap.put(URLDecoder.decode(param.substring(0, assign), Strings.get("")),
                        URLDecoder.decode(param.substring(assign + 1), Strings.get("")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return paramMap;
    }

    @Override
    public String getChannelName() {
        return Strings.get("");
    }

    @Override
    public void pay2(PayParams params, PayChannelCallback callback) {
        Logger.getInstance().log(LogLevel.EVENT, Strings.get(""),
                String.format(Strings.get(""),
                        params.getOrderId(),
                        parseParams(params.getParams()).get(Strings.get(""))));

        // The callback is required, because both the handler and the runnable call it without a
        // null check.
        assert (callback != null);

        final Context context = DkApp.get().getApplicationContext();

        // Binding to the main looper means result parsing and the callback run on the UI thread,
        // whatever thread delivers the message.
        final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                String rawResult = (String) msg.obj;

                String resultStatus = "";
                String resultMessage = "";

                // The pattern must match the whole raw string. If it does not, status and message
                // stay empty, the check below fails, and the outcome is reported as a failure.
                Matcher matcher = Pattern.compile(Strings.getPattern("")).matcher(rawResult);
                if (matcher.matches()) {
                    resultStatus = matcher.group(1);
                    resultMessage = matcher.group(2);
                }

                Logger.getInstance().log(LogLevel.EVENT, Strings.get(""),
                        String.format(Strings.get(""),
                                params.getOrderId(),
                                parseParams(params.getParams()).get(Strings.get("")),
                                "" + resultStatus, resultMessage));

                // Success requires both the status and the message to equal their expected values;
                // any other combination is a failure.
                if (resultStatus.equals(Strings.get("")) && resultMessage.equals(Strings.get(""))) {
                    callback.onSuccess(AlipayChannel.this, params, rawResult);
                } else {
                    callback.onFailure(AlipayChannel.this, params,
                            context.getString(AppResources.StringRes.bookcity_store__shared__fail_to_pay));
                }

            }

        };

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {

                // PayTask.pay blocks until the payment flow returns, which is why it runs on
                // payThread rather than the main thread.
                try {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(DkApp.get().getTopActivity());
                    // 调用支付接口，获取支付结果
                    String result = alipay.pay(params.getParams(), true);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.getInstance().log(LogLevel.EVENT, Strings.get(""), String.format(Strings.get(""),
                            params.getOrderId(), parseParams(params.getParams()).get(Strings.get("")), e.getClass().getSimpleName()));

                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = e.toString();
                    handler.sendMessage(msg);
                    // This onFailure runs on the pay thread, while the message sent just above is
                    // handled separately on the main thread.
                    callback.onFailure(AlipayChannel.this, params,
                            context.getString(AppResources.StringRes.bookcity_store__shared__alipay_fail_to_connect));
                }
            }
        };

        // Each payment starts its own unpooled thread.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
