package app.reader.common.host;

/**
 * The text that the user has selected in a reading view.
 */
public interface Selection {
}
