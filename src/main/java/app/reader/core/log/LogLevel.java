package app.reader.core.log;

/**
 * How grave a logged event is, from plain information to a crash.
 */
public enum LogLevel {
    /**
     * From least to most grave; Logger writes ERROR and DISASTER as errors, WARNING as a warning,
     * and INFO and EVENT as information.
     */
    INFO, EVENT, WARNING, ERROR, DISASTER
}
