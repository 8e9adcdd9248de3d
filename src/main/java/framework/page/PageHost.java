package framework.page;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.LayoutInflater;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context of a tree of pages: the activity that they show in, as a ContextWrapper, and a host
 * of features: those that its pages register first, then the activity's.
 */
public class PageHost extends ContextWrapper implements FeatureHost {
    /**
     * Copy-on-write, so a query can iterate while a page registers or unregisters a feature;
     * addIfAbsent keeps each feature once.
     */
    private final CopyOnWriteArrayList<Object> features = new CopyOnWriteArrayList<>();
    private LayoutInflater inflater = null;

    public PageHost(Context base) {
        super(base);
    }

    /** Views inflated for the pages get this host as their context, so they find its features. */
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                // Created once and reused; the clone binds this host rather than the base context.
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    public void registerFeature(Object feature) {
        features.addIfAbsent(feature);
    }

    public void unregisterFeature(Object feature) {
        features.remove(feature);
    }

    @Override
    public <T> T queryFeature(Class<T> featureClass) {
        // Registered features win, in registration order; only then is the base context's host
        // asked, and null comes back if there is none.
        for (Object feature : features) {
            if (featureClass.isInstance(feature)) {
                return featureClass.cast(feature);
            }
        }
        FeatureHost outer = FeatureHost.from(getBaseContext());
        return outer == null ? null : outer.queryFeature(featureClass);
    }

    /** Makes the page a root of this host: attached and active until {@link #detachPage}. */
    public void attachPage(BasePage page) {
        // Attached before it is activated; detachPage undoes the two steps in reverse order.
        page.attach();
        page.setActive(true);
    }

    public void detachPage(BasePage page) {
        page.setActive(false);
        page.detach();
    }

    /** Tells a root page and its sub-pages that the activity came back to the front. */
    public void dispatchActivityResumed(BasePage page) {
        page.onActivityResumed();
    }

    /** Hands the activity's new configuration to a root page and its sub-pages. */
    public void dispatchConfigurationChanged(BasePage page, Configuration conf) {
        page.onActivityConfigurationChanged(conf);
    }
}
