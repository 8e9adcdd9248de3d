/*
 * Holds one process-wide feed request object configured with a single message type, 13. It is
 * created through init and read back through getInstance.
 */
package app.model.message.impl;

import android.content.Context;

import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import app.login.core.AccountManager;
import app.reader.core.util.Strings;

public class CachedFeedModel extends BaseRequest implements PlaybackControl {
    private static final int[] types = new int[]{
            13
    };

    private static final SingletonHolder<CachedFeedModel> holder = new SingletonHolder<>();

    /**
     * Must run before getInstance is used; each call builds a new instance and hands it to the
     * holder.
     */
    public static void init(Context context, ChatSession model, AccountManager accountManager) {
        holder.set(new CachedFeedModel(context, model, accountManager));
    }

    public static CachedFeedModel getInstance() {
        return holder.get();
    }


    /**
     * Private, so init is the only way to construct one.
     */
    private CachedFeedModel(Context context, ChatSession model, AccountManager accountManager) {
        super(context, model, accountManager, types, Strings.lookup(""), 500);
    }

}
