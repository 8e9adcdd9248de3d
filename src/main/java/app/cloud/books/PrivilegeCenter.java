package app.cloud.books;

import android.content.Context;
import android.content.SharedPreferences;

import com.duokan.reader.DkApp;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the user's privilege data, one text per type, in the app's preferences, and tells the
 * listeners of a type when its data changes (where the setter asks for it) or is removed.
 */
public class PrivilegeCenter {
    public enum PrivilegeType {
        USER_PRIVILEGE, USER_VIP_STATUS, COUPONS_CACHE, COUPONS_DOT_SHOW, USER_FAV_COUNT
    }

    private static final PrivilegeCenter instance = new PrivilegeCenter();
    /**
     * Maps each listener to its types. The order list keeps listeners in the order first added,
     * and notifications go out in that order. Both are concurrent, so listeners may be added while
     * a notification is going out.
     */
    private final Map<PrivilegeCenterListener, EnumSet<PrivilegeType>> listeners = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<PrivilegeCenterListener> order = new CopyOnWriteArrayList<>();

    public static PrivilegeCenter getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        // Every call fetches the same private preferences file by name.
        return DkApp.get().getSharedPreferences("privilege_center", Context.MODE_PRIVATE);
    }

    public void addListener(PrivilegeCenterListener listener, PrivilegeType... types) {
        // Adding a listener again extends its types instead of replacing them. With no types
        // given, it is registered with an empty set and hears nothing.
        EnumSet<PrivilegeType> set = listeners.containsKey(listener) ? listeners.get(listener) : EnumSet.noneOf(PrivilegeType.class);
        for (PrivilegeType type : types) {
            set.add(type);
        }
        listeners.put(listener, set);
        // addIfAbsent keeps a listener from being called twice for one change.
        order.addIfAbsent(listener);
    }

    /** Keeps the data of the type; with {@code notify} its listeners hear of it. */
    public void setData(PrivilegeType type, String data, boolean notify) {
        // The type's enum name is its preference key. apply writes in the background, so listeners
        // may hear of the change before it reaches disk.
        prefs().edit().putString(type.name(), data).apply();
        if (!notify) {
            return;
        }
        for (PrivilegeCenterListener listener : order) {
            EnumSet<PrivilegeType> types = listeners.get(listener);
            if (types != null && types.contains(type)) {
                listener.onPrivilegeDataChanged(type, data);
            }
        }
    }

    public void removeData(PrivilegeType type) {
        // Removal always notifies listeners, unlike setData, which asks first.
        prefs().edit().remove(type.name()).apply();
        for (PrivilegeCenterListener listener : order) {
            EnumSet<PrivilegeType> types = listeners.get(listener);
            if (types != null && types.contains(type)) {
                listener.onPrivilegeDataRemoved(type);
            }
        }
    }

    /** The text kept under a key of the user's own (such as the pay method), or null. */
    public String get(String key) {
        // Reads the same file as the typed data, so a key equal to a type's name returns that
        // type's data.
        return prefs().getString(key, null);
    }

    public void set(String key, String value, boolean commit) {
        SharedPreferences.Editor editor = prefs().edit().putString(key, value);
        // commit writes synchronously and reports the result; apply writes in the background.
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
