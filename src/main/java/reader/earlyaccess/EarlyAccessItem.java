/*
 * Describes one early-access feature by its flag key, default value and availability.
 */
package reader.earlyaccess;

public interface EarlyAccessItem {

    public String getKey();

    public int getValue();

    public boolean isAvailable();
}
