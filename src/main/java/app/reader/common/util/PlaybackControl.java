package app.reader.common.util;

/**
 * Marks an app-wide manager whose single instance a {@link SingletonHolder} keeps.
 */
public interface PlaybackControl {
}
