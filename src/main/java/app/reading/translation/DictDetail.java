/*
 * Mutable holder for a dictionary's descriptive details and its sections, which start as an empty
 * list.
 */
package app.reading.translation;

import java.util.LinkedList;
import java.util.List;

public class DictDetail {
    public String name;
    public int progress;
    public String description;
    public String author;
    public List<DictSection> sections = new LinkedList<DictSection>();
}
