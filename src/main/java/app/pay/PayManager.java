/*
 * Singleton facade that forwards every PayHandler call to a delegate chosen by privacy consent. If
 * consent already exists at construction, the delegate is AgreedPayHandler. Otherwise it is a
 * no-op handler, and the manager registers for the consent event. init must run before
 * getInstance. Once consent is given, a background task replaces the delegate, so calls made
 * before that task finishes still reach the no-op handler.
 */
package app.pay;

import android.content.Context;
import android.content.Intent;

import app.reader.core.thread.ThreadPool;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.login.core.Account2;
import app.api.book.PayCallbackListener;
import app.api.book.PayOrderBase;

public class PayManager implements PlaybackControl, PrivacyManager2.PrivacyAgreedListener, PayHandler {
    private static final SingletonHolder<PayManager> holder = new SingletonHolder<>();

    /**
     * The delegate that every method forwards to; it is replaced once, after consent.
     */
    private PayHandler handler = null;
    private final Context context;

    public static void init(Context context) {
        holder.set(new PayManager(context));
    }

    public static PayManager getInstance() {
        return holder.get();
    }

    private PayManager(Context context) {
        this.context = context;
        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            handler = new AgreedPayHandler(context);
        } else {
            handler = new PayNoOpHandler();
            PrivacyManager2.getInstance().addOnPrivacyAgreedListener(this);
        }
    }

    @Override
    public PayChannel getChannel() {
        return handler.getChannel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void pay(Account2 account, String source, PayParams params, String mimoOrderTag, PayCallbackListener callbackListener) {
        handler.pay(account, source, params, mimoOrderTag, callbackListener);
    }

    @Override
    public void payOrder(Account2 account, PayOrderBase payOrder, String mimoOrderTag, PayCallbackListener callbackListener) {
        handler.payOrder(account, payOrder, mimoOrderTag, callbackListener);
    }

    @Override
    public WeChatPayCallback getWeChatCallback() {
        return handler.getWeChatCallback();
    }

    @Override
    public void onPrivacyAgreed() {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // The replacement is a new PayManager, which sees consent granted and builds
                // AgreedPayHandler, so calls then pass through two forwarding levels; the holder's
                // instance stays the same.
                handler = new PayManager(context);
            }
        }, Strings.get(""));
    }

}
