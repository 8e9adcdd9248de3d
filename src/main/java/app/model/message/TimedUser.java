package app.model.message;

import app.login.core.UserInfo;

public class TimedUser {
	public long	timestamp;
	public final UserInfo user = new UserInfo();
}
