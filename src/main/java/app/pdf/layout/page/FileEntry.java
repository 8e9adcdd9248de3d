package app.pdf.layout.page;

/**
 * A group of callouts on a page: an image with numbered zooms into its parts, each with a caption
 * and a title.
 */
public interface FileEntry {

    int getCalloutCount();

    ZoomTransition getCallout(int index);
}
