package app.reader.util;

import app.book.model.BookType;
import app.bookshelf.explorer.BookFormatResources;
import app.reader.res.R;

/** A book file's format, as its notes name it, and the mark its cover shows. */
public final class FileFormat {
    public enum Kind {
        EPUB, TXT, PDF, UNSUPPORTED
    }

    private FileFormat() {
    }

    /** The cover mark of the format (the shelf's own); a format the app cannot read has its own mark. */
    public static int getDrawableId(Kind kind) {
        // UNSUPPORTED, and any kind added later, both fall to the default mark. A null kind throws
        // NullPointerException at the switch.
        switch (kind) {
            case EPUB:
                return BookFormatResources.getCoverRes(BookType.EPUB);
            case TXT:
                return BookFormatResources.getCoverRes(BookType.TXT);
            case PDF:
                return BookFormatResources.getCoverRes(BookType.PDF);
            default:
                return R.drawable.general__shared__unsupported_book_icon;
        }
    }
}
