package app.login.core;

import java.util.HashMap;

import app.reader.core.PrivacyManager2;

public class ServiceRegistry implements PrivacyManager2.PrivacyAgreedListener {
    private final HashMap<Class, PendingItem> services = new HashMap<>();

    public ServiceRegistry() {

        register(SyncContext.class, new SyncContext.Impl());
        register(TokenStore.class, new TokenStore.Impl());

        if (PrivacyManager2.getInstance().isPrivacyAgreed()) {
            register(TrackingService.class, new TrackingService.Impl());
        } else {
            PrivacyManager2.getInstance().addOnPrivacyAgreedListener(this);
        }

        register(AccountKind.class, new AccountKind.Impl());

    }

    private void register(Class cls, PendingItem item) {
        services.put(cls, item);
    }

    public PendingItem get(Class cls) {
        return services.get(cls);
    }

    @Override
    public void onPrivacyAgreed() {
        register(TrackingService.class, new TrackingService.Impl());
    }
}
