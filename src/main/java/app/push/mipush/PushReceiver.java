/*
 * Forwards the push SDK's callbacks to the channel that PushManager holds, and drops each one
 * while there is no manager or no channel yet. An arrived notification goes the same way as a
 * pass-through message. A click reports the message's id, and a registration result passes on its
 * first command argument as the registration id.
 */
package app.push.mipush;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * Takes the push service's results (registrations, messages, clicked notifications) and passes
 * them on to the push channel, once push has started.
 */
public class PushReceiver extends PushMessageReceiver {
    /**
     * The channel is looked up on every callback instead of being kept, so a channel made or
     * replaced later is the one that hears it. Null when either the manager or its channel is
     * absent.
     */
    private static PushService service() {
        PushManager manager = PushManager.getInstance();
        return manager == null ? null : manager.getService();
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        PushService service = service();
        if (service != null) {
            service.onMessageArrived(message);
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        onReceivePassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        PushService service = service();
        if (service != null) {
            service.reportMessageClicked(message.getMessageId());
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        PushService service = service();
        if (service != null) {
            List<String> arguments = message.getCommandArguments();
            // A null or empty argument list passes null as the id, while the result code and
            // reason still go through.
            String regId = arguments != null && !arguments.isEmpty() ? arguments.get(0) : null;
            service.onRegisterResult(message.getResultCode(), regId, message.getReason());
        }
    }
}
