/*
 * PrivilegeManager calls this with its new VipStatus each time it notifies VIP listeners.
 */
package app.cloud.books;

public interface VipStatusListener {
    void onPrivilegeChanged(PrivilegeManager.VipStatus vipStatus);
}
