/*
 * Builds PhoneCommonActivity hosts under Robolectric with two test fragments, Home and Step, that
 * each log every result they receive into the shared list, then opens and closes steps to see
 * which fragment gets each result. Robolectric does not deliver results between activities by
 * itself, so the test passes the started intent and the finished host's result along by hand. A
 * second test saves a Presenter into a Bundle and restores a new one from it, to check that only
 * fields marked AutoSavable come back.
 */
package com.norlatix.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlatix.common.decorator.AutoSave;
import com.norlatix.common.ui.PhoneCommonActivity;
import com.norlatix.common.ui.fragment.BaseProcessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The steps of a payment screen: results, closing a process, a presenter's saved state. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {
    /**
     * Static, so it is shared by every fragment instance; the test that reads it clears it first.
     */
    static final List<String> results = new ArrayList<String>();

    public static class Home extends BaseFragment {
        @Override
        public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(getActivity());
        }

        @Override
        public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
            // Entries read like "Step 3 -1": class name, request code, then result code, where
            // RESULT_OK is -1.
            results.add(getClass().getSimpleName() + " " + requestCode + " " + resultCode);
        }
    }

    public static class Step extends BaseProcessFragment {
        @Override
        public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(getActivity());
        }

        @Override
        public void doFragmentResult(int requestCode, int resultCode, Bundle data) {
            results.add(getClass().getSimpleName() + " " + requestCode + " " + resultCode);
        }
    }

    private static StepFragment top(Activity activity) {
        // Runs a second of the main looper so that pending fragment transactions commit before the
        // fragment in the content container is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (StepFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aStepsResultGoesToItsStarterAndTheProcessClosesWhole() {
        results.clear();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PhoneCommonActivity.class)
                .putExtra("fragment", Home.class.getName());
        Activity home = Robolectric.buildActivity(PhoneCommonActivity.class, start).setup().get();
        Bundle process = new Bundle();
        process.putString("processId", "p1");
        // A host class is given, so the step opens in a new PhoneCommonActivity for request 7; the
        // next line takes the started intent and builds that host by hand.
        top(home).startFragmentForResult(Step.class, process, 7, null, PhoneCommonActivity.class);
        Intent request = shadowOf(home).getNextStartedActivity();
        Activity steps = Robolectric.buildActivity(PhoneCommonActivity.class, request).setup().get();

        // a step in the same host: its result goes to the step below
        StepFragment first = top(steps);
        // With no host class the step opens in the same host, on top of first, for request 3.
        first.startFragmentForResult(Step.class, null, 3, null, null);
        StepFragment second = top(steps);
        second.setResult(Activity.RESULT_OK);
        second.finish();
        // Finishing the top step uncovers first, which receives request 3 with RESULT_OK.
        assertSame(first, top(steps));
        assertEquals("[Step 3 -1]", results.toString());

        // the whole process closes, back to the screen that started it, which gets the result
        first.startFragmentForResult(Step.class, null, 4, null, null);
        StepFragment third = top(steps);
        third.setResult(Activity.RESULT_OK);
        ((BaseProcessFragment) third).finishCurrentProcess(true);
        assertTrue(steps.isFinishing());
        shadowOf(home).receiveResult(request, shadowOf(steps).getResultCode(), shadowOf(steps).getResultIntent());
        assertEquals("[Step 3 -1, Home 7 -1]", results.toString());
        assertFalse(home.isFinishing());
    }

    public static class Counter extends com.norlatix.common.base.Presenter<IView> {
        @AutoSave.AutoSavable
        int count;
        @AutoSave.AutoSavable
        String name;
        /**
         * Not annotated, so a restored presenter keeps the default 0.
         */
        int notSaved;

        public Counter() {
            super(IView.class);
        }
    }

    @Test
    public void aPresenterRestoresItsSavedFields() {
        Counter before = new Counter();
        // A null state on init means nothing is restored; save then writes the annotated fields
        // into the bundle.
        before.init(RuntimeEnvironment.getApplication(), null, null, null);
        before.count = 3;
        before.name = "wallet";
        before.notSaved = 5;
        Bundle state = new Bundle();
        before.save(state);

        Counter after = new Counter();
        // Given the saved bundle, init puts back count 3 and name "wallet" only.
        after.init(RuntimeEnvironment.getApplication(), null, null, state);
        assertEquals(3, after.count);
        assertEquals("wallet", after.name);
        assertEquals(0, after.notSaved);
    }
}
