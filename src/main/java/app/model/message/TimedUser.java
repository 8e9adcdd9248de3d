/*
 * Pairs a user record with a numeric timestamp; the user object is created once per instance and
 * cannot be replaced.
 */
package app.model.message;

import app.reader.core.model.login.UserInfo;

public class TimedUser {
	public long	timestamp;
	public final UserInfo user = new UserInfo();
}
