/*
 * Looks up download requests for a fixed list of chapter ids. The first lookup fetches the whole
 * list from the book in one blocking call, and later lookups answer from that stored map.
 */
package app.book.model;

import java.util.List;
import java.util.Map;

import app.reader.common.event.AutoPayEvent;

class ChapterInfoProvider implements BookFinder {
    private AutoPayEvent where = null;
    private final AbstractBookState book;
    private final List<String> chapterIds;

    public ChapterInfoProvider(AbstractBookState book, List<String> list) {
        this.book = book;
        this.chapterIds = list;
    }

    @Override
    public PageRequest lookup(String str) {
        if (this.where == null) {
            this.where = this.book.fetchChapterInfoSync(this.chapterIds, true);
        }
        // An empty map, including one left by an interrupted fetch, gives null.
        if (((Map) this.where.getValue()).isEmpty()) {
            return null;
        }
        return (PageRequest) ((Map) this.where.getValue()).get(str);
    }
}
