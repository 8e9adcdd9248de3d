package com.norlatix.common.base;

import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;

/**
 * A task whose errors are caught and put into its result, for the task adapter to show.
 */
public abstract class BaseErrorHandleTask<Progress, TaskResult extends BaseErrorHandleTask.Result>
        extends Task<Progress, TaskResult> {

    public static class Result {
        // the error that ended the run, null when it went through
        public PaymentException mError;
    }

    public BaseErrorHandleTask(Class<TaskResult> resultClass) {
        super(resultClass);
    }

    /**
     * The flag asks for lenient JSON reading; the answers here are read by name with their
     * fallbacks (optString and kin) either way.
     */
    public BaseErrorHandleTask(Class<TaskResult> resultClass, boolean setJSONElementFallbackEnable) {
        super(resultClass);
    }

    @Override
    protected final void doInBackground(SortedParameter params, TaskResult result) {
        // Only PaymentException goes into the result; any other exception leaves this method as it
        // is.
        try {
            run(params, result);
        } catch (PaymentException e) {
            // What run filled in before throwing stays in the result next to the error.
            result.mError = e;
        }
    }

    protected abstract void run(SortedParameter parameterSet, TaskResult result) throws PaymentException;
}
