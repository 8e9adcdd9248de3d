package app.reader.core.ui.reading;

/** Marks which part of an overlay is selected (-1: none, the whole). */
public interface PageIndicator {
    /**
     * The index of the part to mark; -1 marks none.
     */
    void setSelectedIndex(int index);
}
