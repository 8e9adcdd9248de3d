package app.book.model;

/**
 * How a shelf book's content is protected: not at all, or by a DRM licence ({@link StatusInfo}).
 */
public enum ProtectionLevel {
    /**
     * Only two levels, so a switch over them has no other case to meet.
     */
    NONE,
    DRM
}
