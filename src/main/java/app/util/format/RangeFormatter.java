/*
 * Turns a number into a label for the bucket it falls in among a set of bounds.
 */
package app.util.format;

import app.reader.core.util.Strings;

public class RangeFormatter {
    /**
     * Returns at the first bound greater than v and pairs it with the bound before it; e.g. v 15
     * with bounds 10, 20, 50 uses 10 and 20, and v 5 uses 10 alone. A v at or past the last bound
     * uses that bound alone, and an empty ranges array throws ArrayIndexOutOfBoundsException.
     */
    public static String formatRange(long v, long... ranges) {
        for (int i = 0; i < ranges.length; i++) {
            if (v < ranges[i]) {
                return i == 0 ? Strings.decode("") + ranges[i] :
                        ranges[i - 1] + Strings.decode("") + ranges[i];
            }
        }
        return ranges[ranges.length - 1] + Strings.decode("");
    }
}
