/*
 * Provides one process-wide request object built on BaseRequest. init builds it from a context,
 * chat session and account manager and stores it in a static holder, which getInstance reads back,
 * so init has to run before getInstance.
 */
package app.model.message.impl;

import android.content.Context;

import app.login.core.AccountManager;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

import static app.reader.core.util.Strings.text;

public class SharedRequest extends BaseRequest implements PlaybackControl {
	private static final int[] emptyIds = {};

    private static final SingletonHolder pool = new SingletonHolder();

    /**
     * Private so that instances are made only through init; it passes an empty id array, a text
     * label and 500 to BaseRequest.
     */
    private SharedRequest(Context context, ChatSession chatSession, AccountManager accountManager) {
        super(context, chatSession, accountManager, emptyIds, text(""), 500);
    }

    /**
     * Casts whatever the holder currently contains to SharedRequest.
     */
    public static SharedRequest getInstance() {
        return (SharedRequest) pool.get();
    }

    public static void init(Context context, ChatSession chatSession, AccountManager accountManager) {
        pool.set(new SharedRequest(context, chatSession, accountManager));
    }
}
