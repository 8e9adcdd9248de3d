/*
 * Turns a finished background task's result into a success callback or a categorized error
 * callback, and every error path ends in one abstract handleError that receives a ready display
 * message. onTaskComplete first asks onPostTask whether to go on, then branches on whether the
 * result carries an error, then calls handleTaskFinalize in both cases. Errors go by exception
 * type to a dispatch method that extracts the summary resource and error code, then to an
 * overridable handle method that builds the message. The Context given at construction resolves
 * those string resources.
 */
package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.exception.AccountException;
import com.norlatix.common.exception.CertificateDateNotValidException;
import com.norlatix.common.exception.ConnectionException;
import com.norlatix.common.exception.NetworkException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.ServerException;

public abstract class BaseErrorHandleTaskAdapter<
        TaskType extends BaseErrorHandleTask<Progress, TaskResult>,
        Progress,
        TaskResult extends BaseErrorHandleTask.Result>
        extends TaskAdapter<TaskType, Progress, TaskResult> {
    /**
     * Used to resolve the string resources for error messages, so it must be non-null before any
     * error is handled.
     */
    protected Context mContext;

    public BaseErrorHandleTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
        super(taskManager, task);
        mContext = context;
    }

    protected void onPreTask() {
    }

    /**
     * Returning false skips success, error and finalize handling entirely for that result.
     */
    protected boolean onPostTask() {
        return true;
    }

    protected void handleTaskSuccess(TaskResult taskResult) {
    }

    /**
     * Appends the error's full identifier in brackets to the resolved summary, e.g. summary
     * "Payment failed" and identifier "X1" give "Payment failed[X1]". Because it reads
     * taskResult.mError, it only works on error paths where that field is non-null.
     */
    protected final void handleError(int resId, int srcErrCode, TaskResult taskResult) {
        String errorMessage = mContext.getResources().getString(resId)
                + "["
                + taskResult.mError.getFullIdentifier()
                + "]";

        handleError(errorMessage, srcErrCode, taskResult);
    }

    /**
     * Final sink for every error path; subclasses decide how the message and source error code are
     * presented.
     */
    protected abstract void handleError(String errorMessage, int srcErrCode, TaskResult taskResult);

    protected void handleTaskFinalize(TaskResult taskResult) {
    }

    @Override
    public final void onTaskStart() {
        onPreTask();
    }

    @Override
    public final void onTaskComplete(TaskResult taskResult) {
        if (!onPostTask()) {
            return;
        }

        if (taskResult.mError != null) {
            handleTaskError(taskResult.mError, taskResult);
        } else {
            handleTaskSuccess(taskResult);
        }

        // Runs after either branch, but never when onPostTask returned false.
        handleTaskFinalize(taskResult);
    }

    /**
     * Checks run in order and the first matching type wins; any error matching none of the four
     * types takes the common path.
     */
    protected void handleTaskError(PaymentException error, TaskResult taskResult) {
        if (error instanceof NetworkException) {
            dispatchNetworkError((NetworkException) error, taskResult);
        } else if (error instanceof AccountException) {
            dispatchAccountError((AccountException) error, taskResult);
        } else if (error instanceof ServerException) {
            dispatchServerError((ServerException) error, taskResult);
        } else if (error instanceof ResultException) {
            dispatchResultError((ResultException) error, taskResult);
        } else {
            dispatchCommonError(error, taskResult);
        }
    }

    protected void dispatchCommonError(PaymentException commonError, TaskResult taskResult) {
        handleCommonError(commonError.getErrorSummaryRes(), commonError.getErrorCode(), taskResult);
    }

    protected void handleCommonError(int errorSummaryRes, int errorCode, TaskResult taskResult) {
        handleError(errorSummaryRes, errorCode, taskResult);
    }

    protected void dispatchNetworkError(
            PaymentException networkError, TaskResult taskResult) {
        // A certificate date problem wrapped in a connection error is reported as itself
        if (networkError instanceof ConnectionException) {
            Throwable throwable = networkError.getCause();
            if (throwable != null && throwable instanceof CertificateDateNotValidException) {
                // The certificate exception replaces the connection error, so its own summary
                // resource and error code are reported instead.
                networkError = (PaymentException) throwable;
            }
        }

        handleNetworkError(networkError.getErrorSummaryRes(), networkError.getErrorCode(),
                taskResult);
    }

    protected void handleNetworkError(int errorSummaryRes, int errorCode, TaskResult taskResult) {
        handleError(errorSummaryRes, errorCode, taskResult);
    }

    protected void dispatchAccountError(
            PaymentException accountError, TaskResult taskResult) {
        handleAccountError(accountError.getErrorSummaryRes(), accountError.getErrorCode(),
                taskResult);
    }

    protected void handleAccountError(int errorSummaryRes, int errorCode, TaskResult taskResult) {
        handleError(errorSummaryRes, errorCode, taskResult);
    }

    protected void dispatchServerError(
            PaymentException serverError, TaskResult taskResult) {
        // The cast holds because handleTaskError only routes ServerException here; an override
        // passing any other type would throw ClassCastException.
        int responseCode = ((ServerException) serverError).getResponseCode();
        handleServerError(serverError.getErrorSummaryRes(), serverError.getErrorCode(),
                responseCode, taskResult);
    }

    protected void handleServerError(int errorSummaryRes, int errorCode, int responseCode,
            TaskResult taskResult) {
        // Unlike the other paths, this appends the response code directly with no separator or
        // identifier, e.g. summary "Server error" with code 503 gives "Server error503", and it
        // calls the string overload of handleError.
        String errorMessage = mContext.getResources().getString(errorSummaryRes)
                + responseCode;

        handleError(errorMessage, errorCode, taskResult);
    }

    protected void dispatchResultError(
            PaymentException resultError, TaskResult taskResult) {
        handleResultError(resultError.getErrorSummaryRes(), resultError.getErrorCode(), taskResult);
    }

    protected void handleResultError(int errorSummaryRes, int errorCode, TaskResult taskResult) {
        handleError(errorSummaryRes, errorCode, taskResult);
    }
}
