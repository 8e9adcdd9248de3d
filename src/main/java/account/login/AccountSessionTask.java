/*
 * Sends two authenticated requests to the configured base URL from inside a caller's SessionTask:
 * one reads the account status, the other checks whether the account is bound. The prepareRequest
 * override adds the account manager's current login request, encrypted, as a parameter on requests
 * it prepares. Each method parses the reply as JSON and tests a decoded status field against 0.
 */
package account.login;

import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.http.Request2;
import app.http.SessionTask;
import app.login.core.AccountManager;
import app.login.core.Account2;
import app.login.core.FileEntry;
import app.api.book.AppConfig;
import app.api.book.BaseApi;

class AccountSessionTask extends BaseApi
{

    public AccountSessionTask(SessionTask sessionTask)
    {
        // The base API gets no account object; the only login data this class adds is in
        // prepareRequest.
        super(sessionTask, (Account2)null);
    }

    public AccountStatus queryAccountStatus()
            throws Exception
    {

        String reqUrl = AppConfig.getInstance().getBaseUrl() + Strings.decode("");
        // The body is read as UTF-8 and must be a JSON object, or the JSONObject constructor
        // throws.
        String responseString = readBody(execute(buildRequest(true, reqUrl, new String[0])), "UTF-8");
        JSONObject obj = new JSONObject(responseString);
        // A status other than 0 returns null, which LoginStateChecker reports as completion with
        // false; a missing field makes getInt throw instead.
        if (obj.getInt(Strings.decode("")) == 0)
        {
            // The merge flag defaults to 1 when absent, so a reply without it yields merged true;
            // any other number yields false.
            AccountStatus accountStatus = new AccountStatus(obj.getInt(Strings.decode("")), obj.optInt(Strings.decode(""), 1) == 1);
            return accountStatus;
        }
        else
        {
            return null;
        }
    }


    @Override
    protected void prepareRequest(Request2 request2)
            throws Exception
    {
        FileEntry<?> loginRequest = AccountManager.getInstance().getLoginRequest();
        // With no pending login request, nothing is added and the request goes out without login
        // parameters.
        if (loginRequest != null)
            addParam(request2, Strings.decode(""), encrypt(loginRequest.buildParamsWithoutAppKey()));
    }



    public boolean isBoundAccount()
            throws Exception
    {
        String reqUrl = AppConfig.getInstance().getBaseUrl() + Strings.decode("");

        String responseString = readBody(execute(buildRequest(true, reqUrl, new String[0])), "UTF-8");
        JSONObject jsonObject = new JSONObject(responseString);
        // Only a status of exactly 0 counts as bound; any other value returns false, while a
        // missing field throws.
        if (jsonObject.getInt(Strings.decode("")) == 0)
            return true;
        else
            return false;
    }

}
