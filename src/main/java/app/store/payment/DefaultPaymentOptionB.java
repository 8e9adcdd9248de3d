/*
 * Describes an early-access item whose availability comes from the shared EarlyAccessManager,
 * which is asked about this very instance; its value is always zero.
 */
package app.store.payment;

import app.reader.core.util.Strings;
import reader.earlyaccess.EarlyAccessManager;
import reader.earlyaccess.EarlyAccessItem;

public class DefaultPaymentOptionB implements EarlyAccessItem {

    @Override
    public String getKey() {
        return Strings.translate("");
    }

    @Override
    public int getValue() {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return EarlyAccessManager.getInstance().isFlagEnabled(this);
    }
}
