/*
 * Finds the FeatureHost behind a context by walking down its chain of ContextWrapper bases;
 * getInstance, get, of and from all return the same.
 */
package framework.page;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * A host of features (an activity, most often): parts find the features that their context offers
 * through it.
 */
public interface FeatureHost {
    <T> T queryFeature(Class<T> featureClass);

    Resources getResources();

    String getString(int resId);

    static FeatureHost getInstance(Context context) {
        return from(context);
    }

    static FeatureHost get(Context context) {
        return from(context);
    }

    static FeatureHost of(Context context) {
        return from(context);
    }

    static FeatureHost from(Context context) {
        while (context != null) {
            if (context instanceof FeatureHost) {
                return (FeatureHost) context;
            }
            // A context that is neither a host nor a wrapper ends the search with null.
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself stops the walk instead of looping forever.
            context = base == context ? null : base;
        }
        return null;
    }
}
