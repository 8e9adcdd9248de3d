/*
 * Turns a finished payment task's result into adapter callbacks. onPreConnection runs before the
 * task, and onPostConnection supplies the value onPostTask returns. On success, the server error
 * code is split: 200 goes to handleSuccess, while any other code builds a "code : description"
 * tip. That tip is offered first to handleServerErrorCode, which subclasses override to claim
 * specific codes, and otherwise to the common code-to-handleError mapping. The network, result,
 * server and account error overrides only delegate to the parent.
 */
package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.R;

public abstract class BasePaymentTaskAdapter<TaskType extends BasePaymentTask<Progress, TaskResult>,
        Progress, TaskResult extends BasePaymentTask.Result>
        extends BaseErrorHandleTaskAdapter<TaskType, Progress, TaskResult> {

    public BasePaymentTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
        super(context, taskManager, task);
    }

    @Override
    protected void onPreTask() {
        onPreConnection();
    }

    /**
     * Dispatches a non-200 server error code to the specific handler first,
     * falling back to the common server error handling.
     */
    @Override
    protected void handleTaskSuccess(TaskResult taskResult) {
        // handleServerConnected runs for every parsed server reply, including non-200 codes,
        // before any dispatch.
        handleServerConnected(taskResult);
        int errorCode = taskResult.mErrorCode;
        String errorDesc = taskResult.mErrorDesc;
        if (errorCode != 200) {
            // For example, code 1569 with description "x" gives the tip "1569 : x"; with an empty
            // description, the server summary string resource is appended instead.
            String tip = errorCode + " : ";
            // The task fills errorDesc with JSONObject.optString, which yields an empty string
            // rather than null when the key is absent, so isEmpty is the check needed here.
            if (errorDesc.isEmpty()) {
                tip += mContext.getResources().getString(R.string.mibi_error_server_summary);
            } else {
                tip += errorDesc;
            }
            // Returning true from handleServerErrorCode skips the common handling; the default
            // returns false, so every code falls through.
            if (!handleServerErrorCode(tip, errorCode, taskResult)) {
                handleCommonServerErrorCode(tip, errorCode, taskResult);
            }
        } else {
            handleSuccess(taskResult);
        }
    }

    protected void handleServerConnected(TaskResult taskResult) {

    }

    protected abstract void handleSuccess(TaskResult taskResult);

    protected boolean handleServerErrorCode(String tip, int errorCode, TaskResult taskResult) {
        return false;
    }

    protected void handleCommonServerErrorCode(String tip, int errorCode, TaskResult taskResult) {
        // Each listed code routes to its own overridable hook; any other non-200 code reaches
        // handleError with category 6.
        if (errorCode == 1992) {
            handleCallerVerifyErrorCode(tip, taskResult);
        } else if (errorCode == 1993) {
            handleAccountFrozenErrorCode(tip, taskResult);
        } else if (errorCode == 1569) {
            handleOrderExpiredErrorCode(tip, taskResult);
        } else if (errorCode == 8000) {
            handleProcessExpiredErrorCode(tip, taskResult);
        } else {
            handleError(tip, 6, taskResult);
        }
    }

    protected void handleCallerVerifyErrorCode(String tip, TaskResult taskResult) {
        handleError(tip, 12, taskResult);
    }

    protected void handleAccountFrozenErrorCode(String tip, TaskResult taskResult) {
        handleError(tip, 9, taskResult);
    }

    protected void handleOrderExpiredErrorCode(String tip, TaskResult taskResult) {
        handleError(tip, 13, taskResult);
    }

    protected void handleProcessExpiredErrorCode(String tip, TaskResult taskResult) {
        // Subclasses can override any of these four hooks to replace the default handleError
        // category for one code.
        handleError(tip, 0, taskResult);
    }

    @Override
    protected boolean onPostTask() {
        // The default onPostConnection returns true, so onPostTask returns true unless a subclass
        // changes it.
        return onPostConnection();
    }

    protected void onPreConnection() {

    }

    protected boolean onPostConnection() {
        return true;
    }

    @Override
    protected void handleCommonError(int https, int responseCode, TaskResult taskResult) {
        super.handleCommonError(https, responseCode, taskResult);
    }

    @Override
    protected void handleResultError(int exception, int exceptionCode, TaskResult taskResult) {
        super.handleResultError(exception, exceptionCode, taskResult);
    }

    @Override
    protected void handleNetworkError(int networkErrorCode, int networkErrorSubCode, TaskResult taskResult) {
        super.handleNetworkError(networkErrorCode, networkErrorSubCode, taskResult);
    }

    @Override
    protected void handleServerError(int errorCode, int responseCode, int taskFailedErrorCode, TaskResult taskResult) {
        super.handleServerError(errorCode, responseCode, taskFailedErrorCode, taskResult);
    }


    @Override
    protected void handleAccountError(int refLoadAccount, int exceptionCode, TaskResult taskResult) {
        super.handleAccountError(refLoadAccount, exceptionCode, taskResult);
    }
}
