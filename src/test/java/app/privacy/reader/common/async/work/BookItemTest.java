/*
 * Drives BookItem through Work, a subclass that returns a scripted Item.Step for each attempt, and
 * records every session callback with Recorder. Each test starts the work on a one-thread executor
 * and waits for it to drain. It then checks the item's state, the step it holds and the ordered
 * list of session events. The cases are a plain result, an error that queues a retry, sessions
 * judging a step with an attempt limit, how outcomes merge, repeated cancels, and a session added
 * after the item has already failed.
 */
package app.privacy.reader.common.async.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.privacy.reader.common.async.work.SessionItem.Outcome;

@RunWith(RobolectricTestRunner.class)
public class BookItemTest {

    /** Work whose attempts end with the given steps, one an attempt (the last one repeats). */
    private static class Work extends BookItem<Item> {
        /**
         * Indexed by attempt number; any attempt past the end reuses the last entry.
         */
        private final Item.Step[] steps;

        Work(Item item, Item.Step... steps) {
            super(RuntimeEnvironment.getApplication(), item, new PendingItem<Item>());
            this.steps = steps;
        }

        @Override
        protected Item.Step createStep(int attempt) {
            // Math.min clamps the index, so with one step, attempts 0, 1 and 2 all get steps[0];
            // an empty array would give index -1 and throw.
            return steps[Math.min(attempt, steps.length - 1)];
        }
    }

    /** Records what it hears and answers optional steps with {@code answer}. */
    private static class Recorder implements SessionItem {
        /**
         * Synchronized because callbacks arrive on the executor's thread while the test thread
         * reads the list afterwards.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final Outcome answer;

        Recorder(Outcome answer) {
            this.answer = answer;
        }

        @Override
        public Outcome evaluate(Item source, Item.Step step) {
            // Each evaluation logs once and gives the same fixed answer, so the number of
            // "evaluate" entries equals the number of times the sessions were asked.
            events.add("evaluate");
            return answer;
        }

        @Override public void onStarted(Item source) { events.add("started"); }
        @Override public void onPaused(Item source) { events.add("paused"); }
        @Override public void onUpdated(Item source) { events.add("updated"); }
        @Override public void onFinished(Item source) { events.add("finished"); }
        @Override public void onStopped(Item source) { events.add("stopped"); }
        @Override public void onError(Item source) { events.add("error"); }
        @Override public void onRetry(Item source) { events.add("retry"); }
    }

    private static void run(Work work) throws InterruptedException {
        // Core size 0, maximum 1 and an unbounded queue, so submitted tasks run one at a time on a
        // single worker; shutdown lets queued tasks finish and awaitTermination blocks for up to
        // 10 s.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        work.start(executor);
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    @Test
    public void runsAnItemToItsResultAndTellsItsSessions() throws Exception {
        Item item = new Item(3);
        Item.Step result = Item.Step.of(0, false, false);
        Work work = new Work(item, result);
        Recorder session = new Recorder(Outcome.Ignored);
        work.addSession(session);

        run(work);

        // A step with code 0 leaves the item DONE, and the item keeps that very Step instance
        // rather than a copy.
        assertEquals(Item.DONE, item.getState());
        assertSame(result, item.getStep());
        assertEquals(List.of("started", "stopped"), session.events);
    }

    @Test
    public void anErrorQueuesTheItemForARetry() throws Exception {
        Item item = new Item(3);
        Recorder session = new Recorder(Outcome.Ignored);
        Work work = new Work(item, Item.Step.of(-5, false, false));
        work.addSession(session);

        run(work);

        assertEquals(Item.RETRY, item.getState());
        // The returned step had code -5, but the item ends holding a step with code -2, so on
        // error the item stores a different step than the one createStep gave.
        assertEquals(-2, item.getStep().code);
        assertEquals(List.of("started", "retry"), session.events);
    }

    @Test
    public void aStepThatTheSessionsFailIsQueuedAndOneTheyPassIsTriedAgainUpToTheLimit() throws Exception {
        Item failed = new Item(3);
        Work refused = new Work(failed, Item.Step.of(1, true, false));
        Recorder no = new Recorder(Outcome.Failed);
        refused.addSession(no);
        run(refused);
        // A session answering Failed is asked once, and the item goes straight to RETRY.
        assertEquals(Item.RETRY, failed.getState());
        assertEquals(List.of("started", "evaluate", "retry"), no.events);

        Item passed = new Item(2);
        Work accepted = new Work(passed, Item.Step.of(1, true, false));
        Recorder yes = new Recorder(Outcome.Passed);
        accepted.addSession(yes);
        run(accepted);
        assertEquals(Item.RETRY, passed.getState());
        // With Item(2) and a passing session, the session is asked three times before RETRY, so
        // the number given to Item bounds how often the step is tried again.
        assertEquals(List.of("started", "evaluate", "evaluate", "evaluate", "retry"), yes.events);
    }

    @Test
    public void sessionsCombineAFailOverAPassAndIgnoreTheSilent() {
        // Ignored gives way to the other outcome, and Failed beats Passed in either order.
        assertEquals(Outcome.Passed, BookItem.merge(Outcome.Ignored, Outcome.Passed));
        assertEquals(Outcome.Passed, BookItem.merge(Outcome.Passed, Outcome.Ignored));
        assertEquals(Outcome.Failed, BookItem.merge(Outcome.Passed, Outcome.Failed));
        assertEquals(Outcome.Failed, BookItem.merge(Outcome.Failed, Outcome.Passed));
    }

    @Test
    public void cancellingTellsTheSessionsOnceAndAFinishedItemOnlyWhenForced() {
        Item item = new Item(3);
        Work work = new Work(item, Item.Step.of(0, false, false));
        Recorder session = new Recorder(Outcome.Ignored);
        work.addSession(session);

        work.cancel(false);
        // The second non-forced cancel adds no event; one "finished" is all the session hears, and
        // the later forced cancel turns CANCELLED into DISCARDED without another event.
        work.cancel(false);
        assertEquals(Item.CANCELLED, item.getState());
        work.cancel(true);
        assertEquals(Item.DISCARDED, item.getState());
        assertEquals(List.of("finished"), session.events);
    }

    @Test
    public void aLateSessionHearsTheItemsStateAndIsAddedOnce() {
        Item item = new Item(3);
        Work work = new Work(item, Item.Step.of(0, false, false));
        // The item is queried with isRunnable before interrupt, and after interrupt the test
        // expects FAILED.
        item.isRunnable();
        work.interrupt();
        assertEquals(Item.FAILED, item.getState());

        Recorder session = new Recorder(Outcome.Ignored);
        work.addSession(session);
        // Adding the same session twice yields one "error": a session added late is told the
        // current state at once and is registered only once.
        work.addSession(session);
        assertEquals(List.of("error"), session.events);
    }
}
