package app.pdf.layout.page;

/**
 * One hit of a text search: the range found, the text around it and where the match lies in
 * that text.
 */
public class TextSelection {
    public Range range = null;
    public String label = "";
    /**
     * The match lies between start and end within label.
     */
    public int start = 0;
    public int end = 0;
}
