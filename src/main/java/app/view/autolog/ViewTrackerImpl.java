/*
 * Walks a view tree and gives each view a wrapped accessibility delegate once, marked by a tag.
 * Each group also gets a hierarchy listener that re-walks it when a child is added, so later
 * children are covered, while the marker makes the re-walk skip views already done.
 */
package app.view.autolog;

import android.view.View;
import android.view.ViewGroup;

import app.privacy.common.ResourceIds;
import fenrivio.pdfc99c2a.p9b0a3007.pf82e879a.p2a94d79b.p175b9c0f.delegate.AccessibilityDelegateWrapperFactory;
import reader.earlyaccess.EarlyAccessManager;
import app.reader.core.util.Strings;

public class ViewTrackerImpl implements ViewTracker {
    private final AccessibilityDelegateWrapperFactory factory;

    public ViewTrackerImpl(AccessibilityDelegateWrapperFactory factory) {
        this.factory = factory;
    }

    private void attachDelegate(View view) {
        try {
            if (this.factory == null) {
                return;
            }

            // The marker and config are set before the reflective read, so if that read throws,
            // the view stays marked and is never retried.
            if (view.getTag(ResourceIds.AutoLogIds.tag_auto_log__event_set) != null) {
                return;
            }

            view.setTag(ResourceIds.AutoLogIds.tag_auto_log__event_set, Boolean.valueOf(true));
            view.setTag(ResourceIds.AutoLogIds.tag_auto_log__config, EarlyAccessManager.getInstance().flagsJson());
            // Reads the view's current accessibility delegate reflectively and wraps it
            View.AccessibilityDelegate delegate = (View.AccessibilityDelegate) view.getClass().getMethod(Strings.get("")).invoke(view);
            view.setAccessibilityDelegate(this.factory.wrap(delegate));
        } catch (Throwable e) {
        }

    }

    final void attachRecursive(View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;

                attachDelegate(viewGroup);

                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    attachRecursive(viewGroup.getChildAt(i));
                }

                // Replaces any hierarchy listener the group already had.
                viewGroup.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Re-walks the whole group, not only the new child.
                        attachRecursive(view);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {

                    }
                });
            } else if (view != null) {
                attachDelegate(view);
            }
        } catch (Throwable e) {
            return;
        }
    }

    @Override
    public void track(View view) {
        attachRecursive(view);
    }
}
