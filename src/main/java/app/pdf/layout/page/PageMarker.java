/*
 * Abstract marker with a size, a range position, a label and a style stream.
 */
package app.pdf.layout.page;

public abstract class PageMarker {

    public abstract float getWidth();

    public abstract float getHeight();

    public abstract Range getPosition();

    public abstract String getLabel();

    public abstract DocumentInputStream getStyle();
}
