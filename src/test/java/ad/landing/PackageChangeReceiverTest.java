/*
 * Tests that PackageChangeReceiver is declared in the manifest for package-added broadcasts, and
 * that on receiving one it passes the package name to the reading view's PackageListener.
 * ReaderHost is a FeatureHost activity whose only feature is a dynamic proxy of PdfPageView, so
 * the receiver finds the view through queryFeature on the context it is given.
 */
package ad.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.core.ui.reading.PackageListener;
import app.reader.core.ui.reading.PdfPageView;
import app.reader.core.util.Strings;
import framework.page.FeatureHost;

/** An installed app's broadcast reaches the receiver, which tells the reading view's listener. */
@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
    /** A reader activity that offers a reading view whose package listener records what it hears. */
    public static class ReaderHost extends Activity implements FeatureHost {
        final List<String> added = new ArrayList<>();
        /**
         * Proxy.newProxyInstance requires PdfPageView to be an interface. Calls other than
         * getPackageListener return null.
         */
        final PdfPageView view = (PdfPageView) Proxy.newProxyInstance(PdfPageView.class.getClassLoader(),
                new Class<?>[]{PdfPageView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPackageListener")) {
                        // onPackageAdded records the name, and onPackageRemoved ignores it.
                        return new PackageListener() {
                            @Override
                            public void onPackageAdded(String packageName) {
                                added.add(packageName);
                            }

                            @Override
                            public void onPackageRemoved(String packageName) {
                            }
                        };
                    }
                    return null;
                });

        @Override
        public <T> T queryFeature(Class<T> featureClass) {
            // The proxy is returned only when the requested class accepts it; any other feature
            // gives null.
            return featureClass.isInstance(view) ? featureClass.cast(view) : null;
        }
    }

    @Test
    public void manifestRegistersTheReceiverForInstalls() {
        Application app = RuntimeEnvironment.getApplication();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.game"));
        // Robolectric's shadow lists the manifest receivers whose filters match the intent; one of
        // them must be a PackageChangeReceiver.
        assertTrue(shadowOf(app).getReceiversForIntent(added).stream()
                .anyMatch(r -> r instanceof PackageChangeReceiver));
    }

    /** The action that the receiver compares with is a hidden string; the test sends that one. */
    @Test
    public void installReachesTheReadingViewsListener() {
        ReaderHost host = Robolectric.buildActivity(ReaderHost.class).setup().get();
        // The action comes from Strings.decode, the same call the receiver's comparison uses, and
        // the package name travels in a package: data URI.
        Intent added = new Intent(Strings.decode(""), Uri.parse("package:org.example.game"));
        // onReceive is called directly with the host as context, so the receiver's queryFeature
        // lookup reaches the proxy.
        new PackageChangeReceiver().onReceive(host, added);
        // Exactly one name is recorded, equal to the package named in the data URI.
        assertEquals(1, host.added.size());
        assertEquals("org.example.game", host.added.get(0));
    }
}
