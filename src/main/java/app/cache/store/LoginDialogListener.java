package app.cache.store;

import app.privacy.reader.common.async.work.Item;
import app.privacy.reader.common.async.work.SessionItem;

/** The download queue's own word on a task's optional step: it goes on unless a listener stops it. */
public class LoginDialogListener {

    public SessionItem.Outcome evaluate(Item.Step step) {
        // Always Passed, whatever the step.
        return SessionItem.Outcome.Passed;
    }
}
