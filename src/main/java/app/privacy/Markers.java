/*
 * Declares an empty nested marker class with no members or behavior.
 */
package app.privacy;

public final class Markers {
	public static final class Marker {
	}
}
