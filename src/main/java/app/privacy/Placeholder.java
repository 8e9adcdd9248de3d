/*
 * Empty final class with no members, state or behavior.
 */
package app.privacy;

public final class Placeholder {
}
