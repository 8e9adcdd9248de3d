/*
 * Checks that the manifest does not export NoteSyncService and that the service stops itself on a
 * start command while Selection holds nothing. With an item selected it stays up, and deselecting
 * that item stops it without another command. The test ends with an empty selection, so no item is
 * left in Selection.
 */
package app.book.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.privacy.AppLaunch;

/** The note sync service, as the manifest registers it, stays up while the shelf's work runs. */
@RunWith(RobolectricTestRunner.class)
public class NoteSyncServiceTest {

    @Test
    public void theServiceStopsWhenTheShelfHasNoWorkAndStaysUntilItsWorkEnds() throws Exception {
        AppLaunch.launchAndAgree();
        // The service is looked up under the package name "app.reader".
        ComponentName name = new ComponentName("app.reader", NoteSyncService.class.getName());
        ServiceInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(name, 0);
        assertFalse(info.exported);

        ServiceController<NoteSyncService> idle = Robolectric.buildService(NoteSyncService.class, new Intent()).create().startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        idle.destroy();

        Object sync = new Object();
        Selection.getInstance().select(sync);
        ServiceController<NoteSyncService> busy = Robolectric.buildService(NoteSyncService.class, new Intent()).create().startCommand(0, 1);
        assertFalse(shadowOf(busy.get()).isStoppedBySelf());
        Selection.getInstance().deselect(sync);
        // Deselecting the only item is enough to stop the running service.
        assertTrue(shadowOf(busy.get()).isStoppedBySelf());
        busy.destroy();
        assertTrue(Selection.getInstance().getSelectedItems().isEmpty());
    }
}
