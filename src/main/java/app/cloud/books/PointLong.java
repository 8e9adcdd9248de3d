/*
 * Orders note anchors in reading order, chapter first, then paragraph, then atom; equality and
 * hashing follow that order.
 */
package app.cloud.books;

/** A point in a book that a note is anchored at: chapter, paragraph and atom. */
public class PointLong implements Comparable<PointLong> {
    public final long chapter;
    public final long para;
    public final long atom;

    public PointLong(long chapter, long para, long atom) {
        this.chapter = chapter;
        this.para = para;
        this.atom = atom;
    }

    @Override
    public int compareTo(PointLong other) {
        // Later fields count only on a tie: (2,0,0) is after (1,9,9).
        if (chapter != other.chapter) {
            return Long.compare(chapter, other.chapter);
        }
        if (para != other.para) {
            return Long.compare(para, other.para);
        }
        return Long.compare(atom, other.atom);
    }

    public boolean isBefore(PointLong other) {
        return compareTo(other) < 0;
    }

    public boolean isAfter(PointLong other) {
        return compareTo(other) > 0;
    }

    @Override
    public boolean equals(Object o) {
        // Null and other types are never equal, as instanceof is false for them.
        return o instanceof PointLong && compareTo((PointLong) o) == 0;
    }

    @Override
    public int hashCode() {
        // Equal points hash alike: (1,2,3) gives 961 + 62 + 3 = 1026, cut to an int.
        return (int) (chapter * 31 * 31 + para * 31 + atom);
    }
}
