/*
 * Builds a class-keyed table of Account2 objects at construction and registers the tracking
 * service only once privacy terms are agreed, either at once or later through the privacy
 * callback. Registering the same class again replaces its earlier entry.
 */
package app.login.core;

import java.util.HashMap;

import app.privacy.PrivacyManager2;

public class ServiceRegistry implements PrivacyManager2.PrivacyAgreedListener {
    /**
     * Declared as HashMap but built as a LinkedHashMap, so iteration follows registration order.
     */
    private final HashMap<Class, Account2> services = new java.util.LinkedHashMap<>();

    public ServiceRegistry() {

        register(SyncContext.class, new SyncContext.Impl());
        register(TokenStore.class, new TokenStore.Impl());

        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            register(TrackingService.class, new TrackingService.Impl());
        } else {
            // Until onPrivacyAgreed runs, get(TrackingService.class) returns null.
            PrivacyManager2.getInstance().addOnPrivacyAgreedListener(this);
        }

        register(AccountKind.class, new AccountKind.Impl());

    }

    private void register(Class cls, Account2 item) {
        services.put(cls, item);
    }

    public Account2 get(Class cls) {
        return services.get(cls);
    }

    /** The registered accounts, in the order registered. */
    public java.util.List<Account2> all() {
        // Returns a new list, so changes to it do not touch the registry.
        return new java.util.ArrayList<>(services.values());
    }

    @Override
    public void onPrivacyAgreed() {
        register(TrackingService.class, new TrackingService.Impl());
    }
}
