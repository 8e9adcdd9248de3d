/*
 * Maps a book type to drawable resources: a small icon and a placeholder cover for PDF, EPUB and
 * TXT.
 */
package app.bookshelf.explorer;

import app.book.model.BookType;
import app.reader.res.R;

public class BookFormatResources {
    public static int getIconRes(BookType book) {
        switch (book) {
            case PDF:
                return R.drawable.general__shared__pdf_icon;
            case EPUB:
                return R.drawable.general__shared__epub_icon;
            case TXT:
                return R.drawable.general__shared__txt_icon;
            // Any other type, including ones added later, falls back to the unsupported-book icon.
            default:
                return R.drawable.general__shared__unsupported_book_icon;
        }
    }

    public static int getCoverRes(BookType format) {
        switch (format) {
            case PDF:
                return R.drawable.general__shared__cover_pdf;
            case EPUB:
                return R.drawable.general__shared__cover_epub;
            case TXT:
                return R.drawable.general__shared__cover_txt;
            // Unknown types share the unsupported-book icon here too, so they get no separate
            // cover.
            default:
                return R.drawable.general__shared__unsupported_book_icon;
        }
    }
}
