/*
 * Callback for broadcasts that the relay receiver forwards on the UI thread.
 */
package app.lib.core.media.session;

import android.content.Context;
import android.content.Intent;

public interface BroadcastListener {
    public void onReceive(Context context, Intent intent);
}
