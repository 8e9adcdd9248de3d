/*
 * Builds the reader view for a book after three checks in a fixed order: storage must be mounted,
 * the book must be usable, and its file must not be empty. Only then does the book format choose
 * one of four view classes. Each failed check reports a localized message through the optional
 * ErrorListener and returns null. A caller therefore gets either a view, or a null return with one
 * error callback when a listener was given.
 */
package app.privacy;

import android.content.Context;

import com.duokan.reader.ReaderEnv;

import java.io.File;

import app.reader.core.ui.reading.ReadingProgressController;
import app.reader.core.ui.reading.FixedPageController;
import app.reader.core.ui.reading.EpubRenderer;
import app.reader.core.ui.reading.BookReaderView;
import app.reader.core.ui.reading.SbkRenderer;
import app.pdf.layout.page.Position;
import app.book.model.BookContainerType;
import app.book.model.BookItem;
import app.book.model.BookSerialType;
import app.ebook.resources.R;
import framework.page.PageHost;

public class BookOpener {
    /**
     * open casts this host to Context before anything else, so a host that is not also an Android
     * Context makes open throw ClassCastException.
     */
    private final PageHost managedContext;

    private BookOpener(PageHost context) {
        managedContext = context;
    }

    public static BookOpener create(PageHost context) {
        return new BookOpener(context);
    }

    /**
     * Returns a new view or null, and passes readerFeatures unchanged to whichever view is built.
     * The listener may be null, in which case a failure shows only as the null return.
     */
    public BookReaderView open(BookItem info, Position readerFeatures, ErrorListener listener) {
        Context context = (Context) managedContext;
        if (!ReaderEnv.get().isExternalStorageMounted()) {
            if (listener != null) {
                listener.onError(context.getString(R.string.general__shared__sd_card_unmounted));
            }
            return null;
        }
        // Books whose container is EPUB_OPF or whose serial type is SERIAL skip this test; every
        // other book must be both supported and ready, so such a book with isReady() false gets
        // the invalid-book message.
        if (info.getContainerType() != BookContainerType.EPUB_OPF &&
                info.getSerialType() != BookSerialType.SERIAL &&
                !(info.isSupported() && info.isReady())) {
            if (listener != null) {
                listener.onError(context.getString(R.string.general__shared__invaild_book));
            }
            return null;
        }
        File file = info.getBookFile();
        // The same two kinds are exempt from the size test. File.length() returns 0 for a missing
        // file as well as an empty one, so both get the empty-book message.
        if (info.getContainerType() != BookContainerType.EPUB_OPF &&
                info.getSerialType() != BookSerialType.SERIAL &&
                file.length() == 0) {
            if (listener != null) {
                listener.onError(context.getString(R.string.empty_books));
            }
            return null;
        }
        BookReaderView controller = null;
        // A format without a case here leaves controller null and falls through to the
        // unknown-format error below.
        switch (info.getBookFormat()) {
            case EPUB:
                controller = new EpubRenderer(managedContext, info, readerFeatures);
                break;
            case TXT:
                controller = new ReadingProgressController(managedContext, info, readerFeatures);
                break;
            case PDF:
                controller = new FixedPageController(managedContext, info, readerFeatures);
                break;
            case SBK:
                controller = new SbkRenderer(managedContext, info, readerFeatures);
                break;
        }
        if (controller == null) {
            if (listener != null) {
                listener.onError(context.getString(R.string.general__shared__unkown_book_format));
            }
            return null;
        }
        return controller;
    }

    /**
     * Receives one localized message each time open returns null for a reason it checks.
     */
    interface ErrorListener {
        void onError(String message);
    }
}
