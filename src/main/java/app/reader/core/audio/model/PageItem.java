package app.reader.core.audio.model;

import app.pdf.layout.page.Range;

/** A piece of a book's audio that reads a range of its text: the audio file's url and where in it (seconds) it starts and ends. */
public class PageItem {
    private final String label;
    private final float start;
    private final float end;
    private final Range position;

    /**
     * start and end are seconds into the file at url; position is the text those seconds read.
     */
    public PageItem(String url, float start, float end, Range position) {
        this.label = url;
        this.start = start;
        this.end = end;
        this.position = position;
    }

    /** The audio file's url (under the local proxy). */
    public String getLabel() {
        return label;
    }

    /** Where the piece starts in its file, in seconds. */
    public float getWidth() {
        return start;
    }

    /** Where the piece ends in its file, in seconds. */
    public float getHeight() {
        return end;
    }

    /** The text that the piece reads. */
    public Range getPosition() {
        return position;
    }
}
