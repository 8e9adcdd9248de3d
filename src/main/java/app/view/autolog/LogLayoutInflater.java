/*
 * Wraps another LayoutInflater so each view returned by the two overridden inflate methods is
 * passed to the ViewTracker and tagged with the layout resource's entry name, which AutoLogger
 * reads as the record type. cloneInContext keeps the wrapping and the same tracker.
 */
package app.view.autolog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.privacy.common.ResourceIds;

public class LogLayoutInflater extends LayoutInflater {
    private final LayoutInflater original;
    private final ViewTracker tracker;

    public LogLayoutInflater(LayoutInflater original, Context newContext, ViewTracker tracker) {
        super(original, newContext);
        this.original = original;
        this.tracker = tracker;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new LogLayoutInflater(this.original.cloneInContext(newContext), newContext, this.tracker);
    }

    @Override
    public View inflate(int resource, ViewGroup root) {
        // Inflation is delegated; with a non-null root, LayoutInflater returns the root, so the
        // root is the view that gets tracked and tagged.
        View view = this.original.inflate(resource, root);
        this.tracker.track(view);
        view.setTag(ResourceIds.AutoLogIds.tag_auto_log__layout_id, this.getContext().getResources().getResourceEntryName(resource));
        return view;
    }

    @Override
    public View inflate(int resource, ViewGroup root, boolean attachRoot) {
        // With attachRoot true and a non-null root, the returned, tracked and tagged view is the
        // root.
        View view = this.original.inflate(resource, root, attachRoot);
        this.tracker.track(view);
        view.setTag(ResourceIds.AutoLogIds.tag_auto_log__layout_id, this.getContext().getResources().getResourceEntryName(resource));
        return view;
    }
}
