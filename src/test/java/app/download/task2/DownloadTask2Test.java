/*
 * Checks how DownloadTask2 derives its queued, deferred, running, failed, finished, hidden and
 * removed flags and its progress. It reads these from the wrapped DownloadEntry's status and from
 * the result code set on the task. The stores here are never started, so status changes come from
 * updateEntry or from writing the entry's status field directly. fromEntry must give null when the
 * entry's JSON holds no pack that reads back.
 */
package app.download.task2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.core.util.Strings;

/** How a task of the download centre reads its download's state and the centre's result. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTask2Test {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aTasksStateFollowsItsDownloadAndItsResult() {
        DownloadStore store = new DownloadStore(context);
        DownloadEntry entry = store.createEntry("voice", "Pack", "http://localhost/pack.zip", new JSONObject());
        TtsPackTask pack = new TtsPackTask();
        pack.voice = "anna";
        // The third argument is the entry's own uri.
        DownloadTask2 task = new DownloadTask2(entry, pack, entry.getUri());

        // stopped: neither waiting for the network nor under way
        assertFalse(task.isQueued());
        assertFalse(task.isDeferred());
        // held back for the network: queued, to be started again where it may run
        store.updateEntry(entry, false);
        assertTrue(task.isQueued());
        assertFalse(task.isDeferred());
        // Setting the field directly makes the task both deferred and running without any download
        // taking place.
        entry.status = DownloadEntry.TaskStatus.RUNNING;
        assertTrue(task.isDeferred());
        assertTrue(task.isRunning());

        // DECODE_ERROR counts as failed but not finished, and clears deferred even though the
        // status is still RUNNING.
        task.setResult(DownloadTask2.ResultCode.DECODE_ERROR);
        assertTrue(task.isFailed());
        assertFalse(task.isFinished());
        assertFalse(task.isDeferred());
        // OK makes the task finished and not failed, and progress reads 100, a percentage.
        task.setResult(DownloadTask2.ResultCode.OK);
        assertTrue(task.isFinished());
        assertFalse(task.isFailed());
        assertEquals(100.f, task.getProgress(), 0.f);
    }

    @Test
    public void seenAndDroppedTasksLeaveTheNotificationsUntilStartedAgain() {
        DownloadEntry entry = new DownloadStore(context).createEntry("voice", "Pack", "http://localhost/p.zip", new JSONObject());
        DownloadTask2 seen = new DownloadTask2(entry, new TtsPackTask(), entry.getUri());
        // retry() on a fresh task hides it without removing it, and setting the result to NONE
        // shows it again.
        seen.retry();
        assertTrue(seen.isHidden());
        assertFalse(seen.isRemoved());
        seen.setResult(DownloadTask2.ResultCode.NONE);
        assertFalse(seen.isHidden());

        DownloadTask2 dropped = new DownloadTask2(entry, new TtsPackTask(), entry.getUri());
        // pause() marks the task both removed and hidden.
        dropped.pause();
        assertTrue(dropped.isRemoved());
        assertTrue(dropped.isHidden());
    }

    @Test
    public void anEntryGivesATaskOnlyForAnItemThatReadsBack() throws Exception {
        DownloadStore store = new DownloadStore(context);
        DownloadEntry unknown = store.createEntry("voice", "Pack", "http://localhost/p.zip", new JSONObject());
        // An entry created with empty JSON carries no pack, so no task.
        assertNull(DownloadTask2.fromEntry(unknown));
        // a pack's fields share the one hidden key, so its type does not read back: no task
        TtsPackTask pack = new TtsPackTask();
        DownloadEntry hidden = store.createEntry("voice", "Pack", "http://localhost/p.zip",
                new JSONObject().put(Strings.decode(""), pack.toJson()));
        assertNull(DownloadTask2.fromEntry(hidden));
        // fromJson gives null even on the pack's own output, which is why fromEntry gives null for
        // this entry.
        assertNull(TtsPackTask.fromJson(pack.toJson()));
    }
}
