/*
 * Runs background session tasks against the API base URL and reports their results to a
 * LoginCallback. checkLoginState asks whether the account is bound and reports the answer through
 * onComplete, or onFailure if the session fails. queryMergeState fetches the account status and
 * calls onDecide with the merge flag on success, otherwise onComplete(false). Each task stores its
 * result in a field during onSessionTry, which onSessionSucceeded then reads.
 */
package account.login;

import app.http.SessionTask;
import app.api.book.ApiConstants;

public class LoginStateChecker
{

    void checkLoginState(final LoginCallback callback )
    {
        (new SessionTask(ApiConstants.baseUrl)
        {
            // Stays false unless onSessionTry finishes and sets it.
            boolean bound = false;


            @Override
            protected void onSessionFailed()
            {
                callback.onFailure();
            }


            @Override
            protected void onSessionSucceeded()
            {
                callback.onComplete(bound);
            }


            @Override
            protected void onSessionTry() throws Exception
            {
                bound = (new AccountSessionTask(this)).isBoundAccount();
            }

        }).open();
    }


    void queryMergeState(final LoginCallback callback )
    {
        (new SessionTask(ApiConstants.baseUrl)
        {
            AccountStatus status = null;

            @Override
            protected void onSessionFailed()
            {
                // Unlike checkLoginState, a failed session here reports completion with false, not
                // onFailure.
                callback.onComplete(false);
            }


            @Override
            protected void onSessionSucceeded()
            {
                // Null when the status reply was not 0.
                if (status == null)
                {
                    callback.onComplete(false);
                    return;
                }

                // isMergeAllowed throws unless the status succeeded, so success is tested first.
                if (status.isSuccess())
                    callback.onDecide(status.isMergeAllowed());
                else
                    callback.onComplete(false);
            }


            @Override
            protected void onSessionTry() throws Exception
            {
                status = (new AccountSessionTask(this)).queryAccountStatus();
            }

        })
        .open();
    }

}
