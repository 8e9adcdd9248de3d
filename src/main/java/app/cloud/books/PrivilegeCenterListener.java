package app.cloud.books;

import java.io.Serializable;

/** Hears the privilege data that {@link PrivilegeCenter} keeps change or go. */
public interface PrivilegeCenterListener {
    /**
     * The privilege's data is gone; no data goes with this call.
     */
    void onPrivilegeDataRemoved(PrivilegeCenter.PrivilegeType privilegeType);

    /**
     * The privilege's data was set again; data is its new value, not a change to merge.
     */
    void onPrivilegeDataChanged(PrivilegeCenter.PrivilegeType privilegeType, Serializable data);
}
