package app.reader.core;

/**
 * The settings and services that a reading view reads in.
 */
public interface ReadingEnvironment {
}
