package app.api.book;

/** The ranges of paragraphs and of characters that ideas may anchor in. */
public class IntRange {
    public final int minParagraph;
    public final int maxParagraph;
    public final int minChar;
    public final int maxChar;

    /**
     * The bounds are kept as given; nothing here orders min against max.
     */
    public IntRange(int minParagraph, int maxParagraph, int minChar, int maxChar) {
        this.minParagraph = minParagraph;
        this.maxParagraph = maxParagraph;
        this.minChar = minChar;
        this.maxChar = maxChar;
    }
}
