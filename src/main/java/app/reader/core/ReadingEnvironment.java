package app.reader.core;

/**
 * The settings and services that a reading view reads in.
 */
public interface ReadingEnvironment {
    /** The scales of red, green and blue that the eye-saving mode gives the pages. */
    float[] getEyesSavingModeDensity();
}
