/*
 * Builds analytics records from views, serialized objects and raw strings, and collects them in
 * one shared batch. Every logging entry point ends in submit, which runs on the thread pool,
 * merges PDF page data when the host offers a PdfPageView, adds the early-access flags as extra
 * when the record has none, and appends to the batch. Views carry their own logging context in
 * tags: a layout id that becomes the record type, and a JSON string of extra info that is merged
 * into the record data. An activity pause sends the batch text to EventTracker and a resume clears
 * it, both as pool tasks.
 */
package app.view.autolog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.duokan.reader.DkApp;

import java.util.HashMap;

import org.json.JSONObject;

import app.reader.core.thread.ThreadPool;
import app.reader.core.lifecycle.ActivityCallbacks;
import framework.page.FeatureHost;
import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;
import fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.delegate.AccessibilityDelegateWrapperFactoryImpl;
import fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.pb5ffee6a.extractor.ViewInfoExtractor;
import fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.pb5ffee6a.serializer.SerializerRegistry;
import app.sync.records.ItemRecord;
import app.sync.records.RecordBatch;
import app.base.main.features.analytics.auto.records.RecordBuilder;
import app.sync.records.RecordWrapper;
import app.sync.records.SyncRecord;
import app.sync.records.Syncable;
import app.analytics.event.EventTracker;
import app.pdf.layout.page.PageHandle;
import app.document.view.spread.FlowPageView;
import reader.earlyaccess.EarlyAccessManager;
import app.reader.core.ui.reading.PdfPageView;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class AutoLogger implements ActivityCallbacks, PlaybackControl, ViewVisitor {
    /**
     * Shared slot that init fills and getInstance casts back to AutoLogger.
     */
    private static final SingletonHolder INSTANCE_HOLDER = new SingletonHolder();

    private final FeatureHost host;
    private ViewTracker tracker;
    /**
     * Written by submit tasks and read or cleared by the pause and resume tasks, all of which run
     * on pool threads.
     */
    private final RecordBatch batch = new RecordBatch();
    private final SerializerRegistry serializer;

    private String serialize(Object o) {
        return serializer.serialize(o);
    }

    public AutoLogger(FeatureHost host) {
        this.host = host;
        // The factory is given this logger, which is also the ViewVisitor whose visit turns a view
        // into a record.
        this.tracker = new ViewTrackerImpl(new AccessibilityDelegateWrapperFactoryImpl(this));
        this.serializer = new SerializerRegistry();
    }

    public static AutoLogger getInstance() {
        return (AutoLogger) INSTANCE_HOLDER.get();
    }

    /**
     * Creates the logger, stores it in the holder and registers it for activity callbacks, so
     * pause and resume start driving the batch.
     */
    public static void init(FeatureHost host) {
        AutoLogger logger = new AutoLogger(host);
        INSTANCE_HOLDER.set(logger);
        DkApp.get().addActivityLifecycleMonitor(logger);
    }

    /**
     * A null view, a missing or empty tag, a non-string tag or unparsable text each yield a fresh
     * empty object, so callers can always put into the result.
     */
    private JSONObject getExtraInfo(View view) {
        if (view == null) {
            return new JSONObject();
        }

        try {
            String data = (String) view.getTag(AppResources.IdRes.tag_auto_log__extra_info);
            if (TextUtils.isEmpty(data)) {
                return new JSONObject();
            } else {
                return new JSONObject(data);
            }
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    public void setItemIndex(int pos, View view) {
        if (view == null) {
            return;
        }
        // Stored as text, so pos 3 becomes the tag value 3 as a string.
        view.setTag(AppResources.IdRes.tag_auto_log__item_index, pos + "");
    }

    /**
     * An empty map adds no pairs, so the record holds only the extracted view info, its type tag
     * and its extra-info tag.
     */
    public void logView(View view) {
        logViewWithExtras(view, new HashMap());
    }

    /** A tap on the view, logged as the view's event. */
    public void logClick(View view) {
        logView(view);
    }

    public void logViewWithPair(View view, String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        // Both must be non-empty; otherwise an empty map is passed and the view is still logged.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
        logViewWithExtras(view, params);
    }

    /**
     * Extraction and building run outside the try, so a failure there reaches the caller. Params
     * overwrite extra-info entries with the same key, and only non-empty keys and values are
     * copied.
     */
    public void logViewWithType(View view, String type, HashMap<String, String> params) {
        ViewInfoExtractor extractor = new ViewInfoExtractor();
        RecordBuilder builder = new RecordBuilder(extractor.extract(view));

        if (!TextUtils.isEmpty(type)) {
            builder.withType(type);
        }

        ItemRecord record = builder.build();
        JSONObject extraInfo = getExtraInfo(view);

        try {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    extraInfo.put(key, value);
                }
            }


            // mergeData receives the JSON text, not the object.
            record.mergeData(extraInfo.toString());
            submit(new RecordWrapper(record));

        } catch (Throwable e) {
        }

    }

    /**
     * Resolves the type in order: the view's own layout-id tag, then the first tagged child's,
     * then an empty type, which logViewWithType treats as no override. Any exception is discarded.
     */
    public void logViewWithExtras(View view, HashMap<String, String> params) {
        if (view == null) {
            return;
        }

        try {
            String type = (String) view.getTag(AppResources.IdRes.tag_auto_log__layout_id);
            if (!TextUtils.isEmpty(type)) {
                logViewWithType(view, type, params);
                return;
            }

            // Fall back to the first child that carries a layout id and remember it on the group
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    type = (String) group.getChildAt(i).getTag(AppResources.IdRes.tag_auto_log__layout_id);
                    if (!TextUtils.isEmpty(type)) {
                        // Caching the type means the next call on this group takes the first
                        // branch; for example, an untagged group whose second child carries a
                        // layout id is tagged with that id and logged under it.
                        group.setTag(AppResources.IdRes.tag_auto_log__layout_id, type);
                        logViewWithType(view, type, params);
                        return;
                    }
                }
            }

            logViewWithType(view, "", params);

        } catch (Throwable e) {
        }
    }

    /**
     * A view with no resource id makes getResourceEntryName throw, and the record is dropped. The
     * record is named by that entry name and aliased by the current text.
     */
    public void logTextInput(EditText view, String data) {
        JSONObject extraInfo = getExtraInfo(view);
        try {
            extraInfo.put(Strings.get(""), data);
            RecordBuilder builder = new RecordBuilder()
                    .withName(view.getResources().getResourceEntryName(view.getId()))
                    .withAlias(view.getText().toString())
                    .withData(extraInfo.toString());
            submit(builder.build());

        } catch (Throwable e) {
        }

    }

    /**
     * The view's existing extra info is merged over the serialized object, so existing keys win on
     * conflict; an empty serialization or any failure leaves the tag unchanged.
     */
    public void setExtraInfo(Object o, View view) {
        JSONObject target;

        try {
            String content = serialize(o);
            if (!TextUtils.isEmpty(content)) {
                target = new JSONObject(content);
                JSONObject info = getExtraInfo(view);
                view.setTag(AppResources.IdRes.tag_auto_log__extra_info, JsonUtil.merge(target, info).toString());
            }
        } catch (Throwable igore) {
        }
    }

    /**
     * Unlike setExtraInfo, there is no emptiness check: a serialization that is not a JSON object
     * makes the constructor throw and nothing is submitted.
     */
    public void logObjectData(Object o, String typeCode) {
        JSONObject target;

        try {
            String serialized = serialize(o);
            target = new JSONObject(serialized);
            target.put(Strings.get(""), typeCode);
            RecordBuilder builder = new RecordBuilder()
                    .withData(target.toString());
            submit(builder.build());
        } catch (Throwable e) {
        }
    }

    /**
     * Same as logRecord.
     */
    public void log(String recordString) {
        logRecord(recordString);
    }

    public void logRecord(String recordString) {
        // Null or empty text is ignored; otherwise the text becomes a SyncRecord as is.
        if (!TextUtils.isEmpty(recordString)) {
            SyncRecord item = new SyncRecord(recordString);
            submit(item);
        }
    }

    /**
     * The type is set first, so a null view throws here, outside setExtraInfo's catch.
     * logViewWithExtras later reads both tags.
     */
    public void setLayoutTag(String type, Object config, View view) {
        view.setTag(AppResources.IdRes.tag_auto_log__layout_id, type);
        setExtraInfo(config, view);
    }

    public void logPair(String name, String alias) {
        SyncRecord item = new SyncRecord(name, alias);
        submit(item);
    }

    public void putExtraInfo(String key, String value, View view) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        try {
            JSONObject extraInfo = getExtraInfo(view);
            extraInfo.put(key, value);
            view.setTag(AppResources.IdRes.tag_auto_log__extra_info, extraInfo.toString());

        } catch (Throwable e) {
        }
    }

    /**
     * Wrapped in a RecordWrapper the same way logViewWithType wraps its records.
     */
    public void logWithType(String typeName, HashMap<String, String> map) {
        RecordBuilder builder = new RecordBuilder();
        builder.withType(typeName).withData(JsonUtil.toJsonObject(map).toString());

        submit(new RecordWrapper(builder.build()));
    }

    /**
     * The caller returns at once and the record reaches the batch later on a pool task named after
     * this class; any failure inside the task drops the record silently.
     */
    public void submit(final Syncable recordWrapper) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Attach the current page position when a PDF page view is available
                    PdfPageView pdfPageView = host.queryFeature(PdfPageView.class);
                    // Page data is merged only while the host provides a PdfPageView; the finite
                    // flag is added only for FlowPageView handles.
                    if (pdfPageView != null) {
                        PageHandle handle;
                        JSONObject json = new JSONObject();
                        handle = pdfPageView.getPageBounds().getHandle();
                        if (handle instanceof FlowPageView) {
                            json.putOpt(Strings.get(""), ((FlowPageView) handle).isFinite());
                        }
                        json.put(Strings.get(""), pdfPageView.getPageInfo().getPageNumber());
                        recordWrapper.mergeData(json.toString());
                    }
                    // An existing extra is kept; only records without one get the flags JSON.
                    if (!recordWrapper.hasExtra()) {
                        recordWrapper.setExtra(EarlyAccessManager.getInstance().flagsJson());
                    }
                    batch.add(recordWrapper);

                } catch (Throwable e) {
                }
            }
        }, getClass().getName());
    }

    public ViewTracker getViewTracker() {
        return this.tracker;
    }

    /**
     * Unlike logView, no type tag or extra info is merged, and blank extractions are not
     * submitted.
     */
    @Override
    public void visit(View view) {
        ViewInfoExtractor viewInfoExtractor = new ViewInfoExtractor();
        ItemRecord record = viewInfoExtractor.extract(view);
        if (!record.isBlank()) {
            submit(record);
        }
    }

    public void logName(String itemName) {
        RecordBuilder builder = new RecordBuilder();
        builder.withName(itemName);
        submit(builder.build());
    }

    /**
     * A null or empty label drops the call; the map JSON is passed as the second constructor
     * argument, with null as the first.
     */
    public void logLabeledMap(String label, HashMap<String, String> map) {
        if (!TextUtils.isEmpty(label)) {
            SyncRecord item = new SyncRecord(null, JsonUtil.toJsonObject(map).toString());
            item.setLabel(label);
            submit(item);
        }
    }

    public void logSelected(View view) {
        try {
            ViewInfoExtractor viewInfoExtractor = new ViewInfoExtractor();
            ItemRecord record = viewInfoExtractor.extract(view);
            JSONObject selectedInfo = new JSONObject();

            // The value is picked by the view's selected state and merged into the extracted info.
            selectedInfo.put(Strings.get(""), view.isSelected() ? Strings.get("") : Strings.get(""));
            record.mergeData(selectedInfo.toString());
            submit(record);

        } catch (Throwable e) {
        }
    }

    public void logNamedMap(String name, HashMap<String, String> map) {
        RecordBuilder builder = new RecordBuilder();
        builder.withName(name).withData(JsonUtil.toJsonObject(map).toString());

        submit(builder.build());
    }

    @Override
    public void onActivityCreated(Activity ac, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStopped(Activity ac) {
    }

    @Override
    public void onActivityDestroyed(Activity ac) {
    }

    /**
     * Sends the batch text without clearing it; clearing happens on resume.
     */
    @Override
    public void onActivityPaused(Activity ac) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                EventTracker.getInstance().recordText(batch.toString());
            }
        }, getClass().getName());
    }

    /**
     * Empties the batch; records submitted after this accumulate until the next pause sends them.
     */
    @Override
    public void onActivityResumed(Activity ac) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                batch.clear();
            }
        }, getClass().getName());
    }
}
