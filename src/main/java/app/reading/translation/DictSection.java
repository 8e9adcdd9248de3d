/*
 * A titled group of dictionary entries, starting with an empty list.
 */
package app.reading.translation;

import java.util.LinkedList;
import java.util.List;

public class DictSection {
    public String title;
    public List<Translation.DictInfo> items = new LinkedList<Translation.DictInfo>();
}
