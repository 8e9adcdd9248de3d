/*
 * Holds one chapter's start offset, its title and the offsets of its pages.
 */
package app.reader.model.chapter;

import java.util.List;

class ChapterInfo {
    long offset;
    String title;
    List<Long> pageOffsets;
}
