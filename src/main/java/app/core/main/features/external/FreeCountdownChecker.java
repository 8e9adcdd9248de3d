/*
 * Tracks a per-book counter for paid serial books whose ownership and device data qualify, and
 * gates that counter behind a feature check. isEnabled requires all of these: the early-access
 * flag for this item is on, the user is not VIP, the device runs MIUI, and the app is not a fresh
 * install. incrementFreeCountdown adds one to the count stored in ReaderEnv under the book UUID,
 * and hasUnusedCountdown reads the same count. isAuthorizedDevice applies the same owner and
 * device test to an AudioDetail. isFreeReadable instead accepts serial paid books that have no
 * restriction data.
 */
package app.core.main.features.external;

import com.duokan.reader.ReaderEnv;

import app.reader.core.util.Strings;
import app.api.book.AudioDetail;
import app.book.model.AbstractBookState;
import app.book.model.BookItem;
import app.book.model.FictionInfo;
import reader.earlyaccess.EarlyAccessItem;
import reader.earlyaccess.EarlyAccessManager;
import app.cloud.books.PrivilegeManager;

public class FreeCountdownChecker implements EarlyAccessItem {

    public boolean hasUnusedCountdown(BookItem item) {
        if (isFreeCountdownBook(item) && isEnabled()) {
            // The count must reach 5: after four increments this returns false, and after the
            // fifth it returns true.
            return ReaderEnv.get().getGoToDkFreeCountdown(item.getBookUuid()) >= 5;
        } else {
            return false;
        }
    }

    public boolean isFreeCountdownBook(BookItem item) {
        // Only AbstractBookState items that are not VIP-free can qualify; any other BookItem
        // returns false.
        if (item instanceof AbstractBookState && !item.isVipFree2()) {
            AbstractBookState onlineBook = (AbstractBookState) item;
            if (onlineBook.isSerial() && onlineBook.isPaid()) {
                FictionInfo fictionInfo = onlineBook.getSerialInfo();
                if (fictionInfo != null) {
                    // The owner must be 3 or 4 and the device list must contain 105; a null list
                    // disqualifies the book.
                    if ((fictionInfo.owner == 3 || fictionInfo.owner == 4)
                            && fictionInfo.authDeviceList != null
                            && fictionInfo.authDeviceList.contains(105)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isAuthorizedDevice(AudioDetail audioDetail) {
        // Because && binds tighter than ||, this rejects a null detail, or a detail whose fiction
        // is present and VIP-free, before the device test.
        if (audioDetail == null || audioDetail.getFiction() != null && audioDetail.getFiction().isVipFree()) {
            return false;
        }
        if (audioDetail.getAuthDeviceList() != null && audioDetail.getAuthDeviceList().contains(105) &&
                (audioDetail.getOwner() == 3 || audioDetail.getOwner() == 4)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFreeReadable(AbstractBookState item) {
        // The parameter is already typed, so this check only filters out null, which falls through
        // to false.
        if (item instanceof AbstractBookState) {
            AbstractBookState onlineBook = (AbstractBookState) item;
            if (onlineBook.isSerial() && onlineBook.isPaid()) {
                FictionInfo fictionInfo = onlineBook.getSerialInfo();
                // A serial paid book counts as freely readable when it carries no restriction
                // data: no serial info, owner -1, or a null or empty device list.
                if (fictionInfo == null || fictionInfo.owner == -1 || fictionInfo.authDeviceList == null
                        || fictionInfo.authDeviceList.isEmpty()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    public void incrementFreeCountdown(BookItem item) {
        if (isFreeCountdownBook(item) && isEnabled()) {
            // With a stored count of 4, this writes 5, and hasUnusedCountdown then returns true
            // for the book.
            int currentCount = ReaderEnv.get().getGoToDkFreeCountdown(item.getBookUuid());
            ReaderEnv.get().setGoToDkFreeCountdown(item.getBookUuid(), currentCount + 1);
        }
    }

    @Override
    public boolean isAvailable() {
        return isEnabled();
    }

    public boolean isEnabled() {
        return EarlyAccessManager.getInstance().isFlagEnabled(this)
                && !PrivilegeManager.getInstance().isVip() && ReaderEnv.get().onMiui()
                && !ReaderEnv.get().isFreshInstall();
    }

    @Override
    public String getKey() {
        return Strings.get("");
    }

    @Override
    public int getValue() {
        // Contributes no numeric value to the early-access item.
        return 0;
    }

}
