/*
 * Keeps one registry, built at class load, that maps entry ids to entries. enter first copies the
 * arguments and adds the entry's extras as strings, then dispatches by type. A local entry opens
 * only if its id is registered and available. A web entry opens only when the context is an
 * Activity. An intent entry opens only if something can handle it. In every other case nothing
 * happens and no result comes back.
 */
package com.xiaomi.payment.entry;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.norlatix.common.data.Utils;
import com.xiaomi.payment.data.EntryData;
import com.xiaomi.payment.hybrid.MibiHybridUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The wallet's entries by id, and the way to open an {@link EntryData}: a local entry, a web page
 * or an intent. An id that no entry has opens nothing.
 */
public class EntryManager {
    private static final EntryManager sInstance = new EntryManager();

    /**
     * Keyed by getId. Registering another entry with the same id replaces the first one.
     */
    private final HashMap<String, IEntry> mEntries = new HashMap<String, IEntry>();

    private EntryManager() {
        register(new MiliCenterEntry());
        register(new BillRecordEntry());
        register(new GiftcardRecordEntry());
        register(new DiscountsEntry());
        register(new RechargeEntry());
        register(new DeductEntry());
    }

    public static EntryManager getInstance() {
        return sInstance;
    }

    public void register(IEntry entry) {
        mEntries.put(entry.getId(), entry);
    }

    /** An activity as the screen that enters; a payment activity enters by itself. */
    private static ContextEnterInterface from(final Activity activity) {
        // An activity that implements the interface uses its own enter. Any other activity gets
        // startActivityForResult, which asks for no result when the code is negative.
        if (activity instanceof ContextEnterInterface) {
            return (ContextEnterInterface) activity;
        }
        return new ContextEnterInterface() {
            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            public void enter(Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }
        };
    }

    public void enterLocal(String id, ContextEnterInterface target, Bundle arguments, int requestCode) {
        IEntry entry = mEntries.get(id);
        // An unknown id or an unavailable entry opens nothing and reports nothing.
        if (entry != null && entry.available(target.getContext())) {
            entry.enterForResult(target, arguments, requestCode);
        }
    }

    public void enterLocal(String id, Activity activity, Bundle arguments, int requestCode) {
        enterLocal(id, from(activity), arguments, requestCode);
    }


    public void enter(Activity activity, EntryData entryData, Bundle arguments, int requestCode) {
        enter(from(activity), entryData, arguments, requestCode);
    }

    public void enter(ContextEnterInterface target, EntryData entryData, Bundle arguments, int requestCode) {
        // Copied so that the extras never change the caller's Bundle. An extra overrides an
        // argument with the same key.
        Bundle args = arguments == null ? new Bundle() : new Bundle(arguments);
        for (Map.Entry<String, Object> extra : entryData.mExtraData.entrySet()) {
            // String.valueOf turns a null value into "null".
            args.putString(extra.getKey(), String.valueOf(extra.getValue()));
        }
        if (EntryData.TYPE_LOCAL.equals(entryData.mType)) {
            enterLocal(entryData.mId, target, args, requestCode);
        } else if (EntryData.TYPE_WEB.equals(entryData.mType)) {
            if (target.getContext() instanceof Activity) {
                MibiHybridUtils.startHybrid(entryData.mUrl, (Activity) target.getContext(), requestCode);
            }
        } else if (EntryData.TYPE_INTENT.equals(entryData.mType)) {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(entryData.mAction)) {
                intent.setAction(entryData.mAction);
            }
            if (!TextUtils.isEmpty(entryData.mData)) {
                intent.setData(Uri.parse(entryData.mData));
            }
            if (!TextUtils.isEmpty(entryData.mPackageName)) {
                // A package alone limits the intent to that package, while a package with a class
                // names the exact component. A class without a package is ignored.
                if (TextUtils.isEmpty(entryData.mClassName)) {
                    intent.setPackage(entryData.mPackageName);
                } else {
                    intent.setComponent(new ComponentName(entryData.mPackageName, entryData.mClassName));
                }
            }
            intent.putExtras(args);
            // an intent that nothing here handles opens nothing
            if (Utils.isIntentAvailable(target.getContext(), intent)) {
                target.enter(intent, requestCode);
            }
        }
    }
}
