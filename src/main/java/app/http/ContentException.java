/*
 * Checked exception with no state beyond what Exception provides.
 */
package app.http;

@SuppressWarnings("serial")
public class ContentException extends Exception {
}
