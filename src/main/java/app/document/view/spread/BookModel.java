/*
 * Book chapter model with index clamping.
 */
package app.document.view.spread;

import app.pdf.layout.page.CacheStorage;
import app.core.domain.document.view.ChapterItem;

import com.duokan.kernel.epublib.DkeBook;

abstract class BookModel implements CacheStorage {
    /**
     * Clamps into 0 to count minus one; with 5 chapters, 7 gives 4 and -2 gives 0.
     */
    public long clampChapter( long chapter_index ){
        return Math.max( 0, Math.min( chapter_index, this.getCount( ) - 1 ) );
    }

    /**
     * True only when clamping leaves the index unchanged.
     */
    public boolean isInRange( long chapter_index ){
        return clampChapter( chapter_index ) == chapter_index;
    }

    public abstract DkeBook getBook( );
    public abstract ChapterItem[ ]	getEntries(long chapterIndex);
    public abstract long getCount( );
}
