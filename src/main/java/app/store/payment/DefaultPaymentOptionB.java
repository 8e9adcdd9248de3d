package app.store.payment;

import app.reader.core.common.Strings;
import reader.earlyaccess.EarlyAccessManager;
import reader.earlyaccess.EarlyAccessManager.EarlyAccessItem;

public class DefaultPaymentOptionB implements EarlyAccessItem {

    @Override
    public String getName() {
        return Strings.translate("");
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return EarlyAccessManager.getInstance().isFlagEnabled(this);
    }
}
