/*
 * Checked exception with no state beyond what Exception provides.
 */
package app.http;

@SuppressWarnings("serial")
public class ResponseException extends Exception {
 
}
