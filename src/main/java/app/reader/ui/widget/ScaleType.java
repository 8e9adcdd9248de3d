package app.reader.ui.widget;

/** How a picture fills the bounds of its drawable (UrlDrawable): stretched to them. */
public enum ScaleType {
    /**
     * The only value: the picture is stretched to the bounds, its aspect ratio not kept.
     */
    SCALE_FILL
}
