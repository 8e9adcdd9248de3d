/*
 * Checks, under Robolectric, the cloud singletons that exist once the app has launched and the
 * privacy consent is given. For a user who is not signed in, the privilege, favourite, coupon and
 * cloud-book managers start empty, and the shelf's page range shares the book order service
 * singleton. The second test ties the coupon manager to the privilege cache: removing the coupon
 * cache entry clears the coupon store's loaded flag and notifies coupon listeners once, after the
 * main looper has run. Each test calls AppLaunch.launchAndAgree before any getInstance, because
 * the managers are asserted non-null only after that call.
 */
package app.cloud.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.login.core.AppHolder;
import app.privacy.AppLaunch;

/** The cloud's managers as the app's start installs them. */
@RunWith(RobolectricTestRunner.class)
public class CloudManagersTest {

    @Test
    public void afterConsentTheManagersAreInstalledAndNobodySignedInIsNoVip() {
        AppLaunch.launchAndAgree();
        PrivilegeManager privileges = PrivilegeManager.getInstance();
        assertNotNull(privileges);
        // A signed-out user has neither VIP status nor a privilege value, so both checks expect
        // the empty defaults.
        assertFalse(privileges.isVip());
        assertEquals(0, privileges.getValue());
        assertNotNull(FavouriteManager.getInstance());
        assertEquals(0, FavouriteManager.getInstance().getFavouriteCount());
        assertNotNull(CouponManager.getInstance());
        assertFalse(CouponManager.getInstance().isAvailable());
        assertNotNull(CloudBookManager.getInstance());
        assertTrue(CloudBookManager.getInstance().isCloudEmpty());
        // the cloud's sync of a book's progress and notes, as the shelf hands it on
        assertSame(BookOrderService.getInstance(), app.book.model.PageRange.getInstance().getOrderService());
    }

    @Test
    public void couponsClearedByThePrivilegeCacheAreNoLongerAvailable() {
        AppLaunch.launchAndAgree();
        // A one-element array lets the anonymous listener count calls, since a captured local must
        // be effectively final.
        final int[] changes = {0};
        CouponManager coupons = CouponManager.getInstance();
        coupons.addListener(new CouponListener() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Marking the store loaded is what makes isAvailable true here, so the next assertion
        // checks that link before the cache is cleared.
        AppHolder.CouponStore.getInstance().setLoaded(true);
        assertTrue(coupons.isAvailable());

        PrivilegeCenter.getInstance().removeData(PrivilegeCenter.PrivilegeType.COUPONS_CACHE);
        // The removal reaches the coupon manager through work queued on the main looper, so the
        // queue is drained before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(coupons.isAvailable());
        assertFalse(AppHolder.CouponStore.getInstance().isLoaded());
        // A single cache removal must produce exactly one change notification.
        assertEquals(1, changes[0]);
    }
}
