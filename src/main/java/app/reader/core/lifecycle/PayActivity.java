package app.reader.core.lifecycle;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

import framework.page.FeatureHost;

/**
 * The base of the app's activities: a host of the features that its pages register.
 */
public abstract class PayActivity extends Activity implements FeatureHost {
    private final CopyOnWriteArrayList<Object> features = new CopyOnWriteArrayList<>();

    public void registerFeature(Object feature) {
        features.addIfAbsent(feature);
    }

    public void unregisterFeature(Object feature) {
        features.remove(feature);
    }

    @Override
    public <T> T queryFeature(Class<T> featureClass) {
        for (Object feature : features) {
            if (featureClass.isInstance(feature)) {
                return featureClass.cast(feature);
            }
        }
        return featureClass.isInstance(this) ? featureClass.cast(this) : null;
    }
}
