/*
 * Starts an ad item's app either through a bound download service or by launching it directly, and
 * passes the service's download events on to an AdSizeProvider. The constructor binds at once, but
 * the service reference arrives later on connection, so launch checks it for null each time.
 * launch takes the service path only when the item's package is absent and the service is usable.
 * Otherwise it opens the item's own URI or the package's launch intent and tracks each attempt
 * with AdManager. unbind releases the binding when the owner is done.
 */
package ad.landing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.duokan.reader.DkApp;
import com.duokan.reader.ReaderEnv;
import com.miui.systemAdSolution.landingPage.ILandingPageListener;
import com.miui.systemAdSolution.landingPage.ILandingPageService;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.api.book.AppConfig;
import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import app.reader.common.util.UiThread;

public class PageAnnotation {
    /**
     * True only when binding succeeded and the fixed package's version code reaches the minimum
     * DkApp supports; bind sets it once and nothing updates it afterwards.
     */
    private boolean available = false;
    private final String serviceAction = Strings.decode("");
    /**
     * Null until onServiceConnected runs, and onServiceDisconnected does not clear it.
     */
    private ILandingPageService service = null;
    private ServiceConnection connection;
    private boolean bound = false;
    private final AdSizeProvider info;
    private final LandingArgs args;
    /**
     * Caches one registered service listener per item origin, so repeated launches for the same
     * origin register with the service only once.
     */
    private final Map<String, ILandingPageListener> listeners;

    public PageAnnotation(AdSizeProvider info) {
        this.info = info;
        this.args = new LandingArgs();
        this.listeners = new ConcurrentHashMap<>();
        this.bind();
    }

    private void bind() {
        try {
            int versionCode = 0;
            // When the environment check is false the version code stays 0, so availability then
            // depends on the required version being no higher than 0.
            if (ReaderEnv.get().onMiui()) {
                versionCode = DkApp.get().getPackageManager().getPackageInfo(
                        Strings.decode(""), 0).versionCode;
            }
            Intent intent = new Intent(Strings.decode(""));
            intent.setPackage(Strings.decode(""));
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    PageAnnotation.this.service = ILandingPageService.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            // bindService only reports whether binding started; the service object comes later
            // through onServiceConnected, and any exception here leaves available false.
            bound = DkApp.get().bindService(intent, connection, Context.BIND_AUTO_CREATE);
            available = (versionCode >= DkApp.get().supportAdSdkVersion() && bound);
        } catch (Throwable t) {}
    }

    /**
     * Parses an intent URI and strips what could redirect it: the selector is cleared and all four
     * URI-grant flags are removed. Any intent whose explicit component, package or resolved
     * activity belongs to this app is rejected with URISyntaxException, so item-supplied URIs
     * cannot open this app's own activities or carry URI grants.
     */
    private static Intent parseLaunchIntent(String uri) throws URISyntaxException {
        Intent intent = Intent.parseUri(uri, 0);
        intent.setSelector(null);
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        String own = DkApp.get().getPackageName();
        ComponentName component = intent.getComponent();
        // resolveActivity returns null when nothing handles the intent; such an intent is not
        // rejected here and fails later at startActivity.
        ComponentName target = intent.resolveActivity(DkApp.get().getPackageManager());
        if ((component != null && own.equals(component.getPackageName()))
                || own.equals(intent.getPackage())
                || (target != null && own.equals(target.getPackageName()))) {
            throw new URISyntaxException(uri, "Intent targets this application");
        }
        return intent;
    }

    /**
     * Produces the JSON identity that the service receives in registerListener and startDownload.
     * A JSONException keeps the fields already put and still returns a string.
     */
    private String toJson(ItemInfo item) {
        JSONObject jo = new JSONObject();
        try {
            jo.put(Strings.decode(""), item.origin);
            jo.put(Strings.decode(""), item.imageUrl);
        } catch (JSONException e) {
        }
        return jo.toString();
    }

    public void launch(ItemInfo item) {
        // The service path needs all three conditions: the package not yet installed, available
        // true, and a connected service. An installed package or an unusable service falls through
        // to direct launching.
        if (!PackageChecker.isPackageInstalled(DkApp.get(), item.origin)
                && isAvailable() && service != null) {
            // The provider can ask for the SKU to be opened as a deeplink intent instead of
            // starting a download; any failure there is dropped silently.
            if (info.shouldLaunchDirectly(item.origin)) {
                // launch as a deeplink
                try {
                    Intent intent = parseLaunchIntent(item.sku);
                    DkApp.get().getTopActivity().startActivity(intent);
                } catch (Throwable t) {
                }
            } else {
                // The selected flag limits the info log to the first service launch of this item.
                if (!item.selected) {
                    if (AppConfig.getInstance().isEnabled()) {
                        Logger.getInstance().log(
                                LogLevel.INFO,
                                Strings.decode(""),
                                Strings.decode("")
                        );
                    }
                    item.selected = true;
                }
                final String json = toJson(item);
                try {
                    Bundle args = this.args.buildBundle(item);
                    // An existing callback is reused, so registerListener runs once per origin.
                    // The callback keeps the item captured when it was created, but it reads only
                    // that item's origin.
                    ILandingPageListener callback = listeners.get(item.origin);
                    if (callback == null) {
                        callback = new ILandingPageListener.Stub() {

                            @Override
                            public void onDownloadStart() {
                                // Stub methods are invoked on a binder thread, so most events are
                                // posted to the UI thread before they reach the provider.
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        info.onDownloadStarted(item.origin);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadPause(String reason) throws RemoteException {

                            }

                            @Override
                            public void onDownloadResume() throws RemoteException {
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        info.onDownloadResumed(item.origin);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadPaused() throws RemoteException {
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        info.onDownloadPaused(item.origin);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadSuccess() {
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success reaches the provider as two calls in order:
                                        // succeeded, then finished.
                                        info.onDownloadSucceeded(item.origin);
                                        info.onDownloadFinished(item.origin);
                                    }
                                });
                            }

                            @Override
                            public void onDownloadCancel() {
                                // Unlike the posted events, cancel, failure and progress call the
                                // provider directly on the binder thread.
                                info.onDownloadCancelled(item.origin);
                            }

                            @Override
                            public void onDownloadFail(String reason) {
                                info.onDownloadFailed(item.origin);
                            }

                            @Override
                            public void onInstallStart() {

                            }

                            @Override
                            public void onInstallSuccess() {
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        info.onInstallSucceeded(item.origin);
                                    }
                                });
                            }

                            @Override
                            public void onInstallFail(String reason) {

                            }

                            @Override
                            public void onLanuchAppSuccess() {

                            }

                            @Override
                            public void onLanuchAppFail() {

                            }

                            @Override
                            public void onH5Success() {

                            }

                            @Override
                            public void onH5Fail() {

                            }

                            @Override
                            public void onDeeplinkSuccess() {

                            }

                            @Override
                            public void onDeeplinkFail() {

                            }

                            @Override
                            public void onStartDownloadFail() throws RemoteException {

                            }

                            @Override
                            public void onDownloadProgress(int progress) {
                                info.onDownloadProgress(item.origin, progress);
                            }

                            @Override
                            public void onMarketDownloadDenied() {
                                UiThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        info.onMarketDownloadDenied(item.origin);
                                    }
                                });
                            }
                        };
                        service.registerListener(json, callback);
                        // The callback is cached only after registerListener returns; if that call
                        // throws, nothing is cached and the next launch tries again.
                        listeners.put(item.origin, callback);
                    }
                    // startDownload runs on every launch down this path, whether the callback is
                    // new or reused; any exception is logged as an error.
                    service.startDownload(json, args);
                    Logger.getInstance().log(
                            LogLevel.INFO,
                            Strings.decode(""),
                            Strings.decode("")
                    );
                } catch (Throwable t) {
                    Logger.getInstance().log(
                            LogLevel.ERROR,
                            Strings.decode(""),
                            Strings.decode(""),
                            t
                    );
                }
            }
        } else {
            // A non-empty color field is treated as an intent URI and opened through
            // parseLaunchIntent. trackLaunch, and trackLaunchFailure on any throw, are always
            // followed by trackLaunchFinish.
            if (!TextUtils.isEmpty(item.color)) {
                try {
                    AdManager.getInstance().trackLaunch(item);
                    Intent intent = parseLaunchIntent(item.color);
                    DkApp.get().getTopActivity().startActivity(intent);
                } catch (Throwable t) {
                    if (TextUtils.isEmpty(item.color)) {
                        Logger.getInstance().log(
                                LogLevel.WARNING,
                                Strings.decode(""),
                                Strings.decode(""),
                                t
                        );
                    }
                    AdManager.getInstance().trackLaunchFailure(item);
                } finally {
                    AdManager.getInstance().trackLaunchFinish(item);
                }
            } else {
                // or launch as a normal app
                Intent intent = DkApp.get().getPackageManager().getLaunchIntentForPackage(item.origin);
                // The launch intent from getLaunchIntentForPackage, null for a package with no
                // launchable activity, is started with the same tracking; any exception from
                // startActivity counts as a launch failure.
                try {
                    AdManager.getInstance().trackLaunch(item);
                    DkApp.get().getTopActivity().startActivity(intent);
                } catch (Exception e) {
                    AdManager.getInstance().trackLaunchFailure(item);
                } finally {
                    AdManager.getInstance().trackLaunchFinish(item);
                }
            }
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public void unbind() {
        // Unbinds only if bindService reported success; available and service keep their values.
        if (this.bound) {
            DkApp.get().unbindService(connection);
        }
    }

    public void resume(ItemInfo item) {
        try {
            // Before the service connects, service is null and the resulting exception is
            // swallowed, so the call does nothing.
            service.resumeDownload(item.origin);
        } catch (Throwable t) {

        }
    }
}
