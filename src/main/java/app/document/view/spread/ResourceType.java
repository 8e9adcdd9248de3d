package app.document.view.spread;

/**
 * The kind of a resource of an EPUB book, as the engine numbers them in {@link ResourceInfo}.
 */
public enum ResourceType {
    /**
     * Reordering these constants changes each one's ordinal value.
     */
    STRUCT, TEXT, IMAGE, FONT, MEDIA, UNKNOWN
}
