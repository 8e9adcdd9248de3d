/*
 * Keeps the app-wide early-access flags as a singleton: init loads flags from ReaderEnv storage,
 * merges built-in zero defaults beneath them, and registered items add their own defaults.
 * Running-state changes either reload the stored flags or, once privacy is agreed, fetch server
 * flags, fill gaps from the current flags and item defaults, and save the result. Queries read
 * only the in-memory flags, so a saved server result reaches them after the next reload.
 */
package reader.earlyaccess;

import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import app.privacy.PrivacyManager2;
import app.reader.core.util.Strings;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.AccountKind;
import app.login.core.AccountManager;
import app.reader.core.features.analytics.Reporter;
import app.analytics.event.EventTracker;
import app.reader.core.lifecycle.AppState;
import app.reader.core.lifecycle.AppState.RunningStateListener;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class EarlyAccessManager implements RunningStateListener, PlaybackControl {
    /**
     * getInstance casts whatever init stored here, so init must run first.
     */
    private static final SingletonHolder INSTANCE_HOLDER = new SingletonHolder();

    /**
     * Items registered through addListener; their defaults are merged into both the current flags
     * and synced results.
     */
    private CopyOnWriteArrayList<EarlyAccessItem> listeners = new CopyOnWriteArrayList<EarlyAccessItem>();
    /**
     * Keys removed from the loaded flags once, during construction.
     */
    private final String defaultKeys[] = new String[]{Strings.lookup(""), Strings.lookup(""), Strings.lookup("")};

    private final ReaderEnv env;
    private final PrivacyManager2 host;
    private EarlyAccessFlags flags;

    private EarlyAccessManager(ReaderEnv env, PrivacyManager2 host) {
        this.env = env;
        this.host = host;

        // Built-in defaults, used when nothing is stored yet and merged into the stored flags.
        JSONObject defaultObject = new JSONObject();
        // Stays null if building the defaults fails; mergeFlags accepts null and then adds
        // nothing.
        EarlyAccessFlags flags = null;
        try {
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.put(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            defaultObject.putOpt(Strings.lookup(""), 0);
            flags = EarlyAccessFlags.fromJson(defaultObject);
        } catch (Throwable ignored) {
        }
        // Stored values win because mergeFlags adds only missing keys. Example: stored {k:1} with
        // defaults {k:0, m:0} gives {k:1, m:0}.
        this.flags = EarlyAccessFlags.fromString(this.env.getEarlyAccessData(defaultObject.toString())).mergeFlags(flags);
        this.flags.removeKeys(defaultKeys);
        // Running-state changes drive both reloading and server sync.
        DkApp.get().addOnRunningStateChangedListener(this);
    }


    private void syncFlags() {
        new SessionTask() {
            private ValueHolder result;

            @Override
            protected void onSessionSucceeded() {
                // Status 0 with parsed flags is treated as success; ConfigFetcher uses -1 for any
                // parse error.
                if (result.statusCode == 0 && result.value != null) {
                    EarlyAccessFlags e = (EarlyAccessFlags) result.value;
                    // Server values take priority: the current flags, then item defaults, fill
                    // only keys the server left out.
                    e.mergeFlags(flags).mergeAll(listeners);
                    EventTracker.getInstance().recordConfig(e.toString());
                    // Only storage is updated here; the in-memory flags take it up at the next
                    // UNDERGROUND reload.
                    e.saveTo(env);
                    Reporter.getInstance().reportSuccess();
                    return;
                }
                if (!TextUtils.isEmpty(result.reason)) {
                    Reporter.getInstance().reportError(result.reason);
                } else {
                    // Without a reason text, the status code alone goes into the report.
                    Reporter.getInstance().reportError(Strings.lookup("") + result.statusCode);
                }
            }

            @Override
            protected void onSessionFailed() {
            }

            @Override
            protected void onSessionTry() throws Exception {
                // The fetch happens in the try step and its result is read in onSessionSucceeded.
                result = new ConfigFetcher(this, AccountManager.getInstance().getAccount(AccountKind.class)).fetch();
            }
        }.open();

    }

    public static EarlyAccessManager getInstance() {
        return (EarlyAccessManager) INSTANCE_HOLDER.get();
    }

    public static void init(ReaderEnv env, PrivacyManager2 host) {
        INSTANCE_HOLDER.set(new EarlyAccessManager(env, host));
    }


    public void addListener(EarlyAccessItem listener) {
        // addIfAbsent compares with equals, so registering the same item twice keeps one entry.
        listeners.addIfAbsent(listener);
        // The item's value enters the flags only when its key is absent, so a stored or server
        // value is kept.
        flags.mergeItem(listener);

    }

    public String flagsJson() {
        return this.flags.toJson().toString();
    }

    public boolean isFlagEnabled(EarlyAccessItem item) {
        // An item whose key is unknown reads as disabled.
        return this.flags.isFlagSet(item.getKey());
    }


    @Override
    public void onRunningStateChanged(AppState appState, AppState.RunningState oldState, AppState.RunningState newState) {
        if (AppState.RunningState.UNDERGROUND.equals(newState)) {
            // Replaces the flags with the stored copy, using the current flags' text as fallback;
            // this is how a saved sync result reaches isFlagEnabled.
            flags = EarlyAccessFlags.fromString(env.getEarlyAccessData(flags.toString()));
        } else if (AppState.RunningState.BACKGROUND.equals(newState)) {
            // Fetch fresh flags from the server only after the privacy terms were accepted.
            if (host.isPrivacyAgreed()) {
                // Sync runs only on a change to BACKGROUND, never at construction.
                syncFlags();
            }
        }
    }
}
