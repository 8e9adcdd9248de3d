/*
 * Public, mutable status code (default zero) and reason (default null).
 */
package app.http;

public class Metadata {
	public int statusCode = 0;

	public String reason = null;
}
