/*
 * Asks the server about one account and reduces the JSON reply to a status, a reason and a
 * boolean. prepareRequest fills the request from the account id given at construction, a timestamp
 * in seconds and a signature over both, all encrypted into one parameter. fetchAccount sends the
 * request and reads the reply.
 */
package account.share;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.reader.core.util.Strings;
import app.http.Request2;
import app.http.SessionTask;
import app.http.ValueHolder;
import app.login.core.Account2;
import app.login.core.AccountManager;
import app.api.book.AppConfig;
import app.api.book.BaseApi;

public class AccountInfoRequest extends BaseApi {

	private final String accountId;

	public AccountInfoRequest(SessionTask task, String accountId) {
		super(task, (Account2) null);
		this.accountId = accountId;
	}

	public ValueHolder<Boolean> fetchAccount() throws Exception {
		JSONObject jsonObject = parseJson(unwrap(request(true, AppConfig.getInstance().getBaseUrl() + Strings.text(""), new String[0])));
		ValueHolder<Boolean> holder = new ValueHolder<Boolean>();
		holder.statusCode = jsonObject.getInt(Strings.text(""));
		holder.reason = jsonObject.getString(Strings.text(""));
		holder.value = true;
		// Status 0 takes the boolean from the reply, 1002 becomes status 0 with value false, and
		// any other status is kept with the value left true.
		if (holder.statusCode == 0) {
			holder.value = jsonObject.getBoolean(Strings.text(""));
		} else if (holder.statusCode == 1002) {
			holder.statusCode = 0;
			holder.value = false;
		}
		return holder;
	}

	@Override
	protected void prepareRequest(Request2 request) throws Exception {
		Map<String, String> parasMap = new HashMap<String, String>();
		long now = System.currentTimeMillis() / 1000;
		String sessionId = AccountManager.getInstance().sign(accountId, now);

		parasMap.put(Strings.text(""), accountId);
		parasMap.put(Strings.text(""), sessionId);
		parasMap.put(Strings.text(""), "" + now);
		String params = encrypt(parasMap);
		addParam(request, Strings.text(""), params);
	}
}
