/*
 * Checks RewardNotifier: reportTask returns true only for a book's first report of the day, and
 * getTasksToday holds each reported id once. Through Robolectric's shadow of the notification
 * manager, it also checks that the resign notice posts one notification, that the notification
 * stays while the badge is set to 3, and that it goes away when the badge is set to 0.
 */
package app.cloud.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.duokan.reader.DkApp;

/** The rewards' notices: a book's reading task once a day, the sign-in notice taken away with the badge. */
@RunWith(RobolectricTestRunner.class)
public class RewardNotifierTest {

    @Test
    public void aTaskIsReportedOnceADayAndAClearedBadgeTakesTheNoticeAway() {
        RewardNotifier rewards = RewardNotifier.getInstance();
        assertTrue(rewards.reportTask("book-1"));
        // A second report of the same book in the same day returns false, and the set does not
        // grow.
        assertFalse(rewards.reportTask("book-1"));
        assertTrue(rewards.reportTask("book-2"));
        assertEquals(new HashSet<>(Arrays.asList("book-1", "book-2")), rewards.getTasksToday());

        NotificationManager manager = DkApp.get().getSystemService(NotificationManager.class);
        rewards.notifyResign("");
        // The resign notice is the only notification posted so far.
        assertEquals(1, shadowOf(manager).size());
        rewards.setBadgeCount(3);
        assertEquals(3, rewards.getBadgeCount());
        // A non-zero badge count leaves the notice in place.
        assertEquals(1, shadowOf(manager).size());
        rewards.setBadgeCount(0);
        assertEquals(0, shadowOf(manager).size());
    }
}
