package app.pdf.layout.page;

/**
 * A group of callouts on a page: an image with numbered zooms into its parts, each with a caption
 * and a title. Shown in the reader by ReadingOverlayView (the callouts over the image).
 */
public interface FileEntry extends PageItem {

    int getCalloutCount();

    ZoomTransition getCallout(int index);
}
