package app.pdf.layout.page;

import com.duokan.kernel.pdflib.DkPdfLib;

/**
 * The native engine's shared state for PDF documents: the one PDF library that opens every book
 * and registers the fonts, and where the word segmentation data lies.
 */
final class DownloadEntry {

    /**
     * Created when the class loads, so every thread gets the same instance without locking.
     */
    private static final DownloadEntry INSTANCE = new DownloadEntry();

    /**
     * One library for the whole process, so fonts registered once apply to every book it opens.
     */
    private final DkPdfLib library = new DkPdfLib();
    private final String wordSegData = "";

    private DownloadEntry() {
    }

    static DownloadEntry get() {
        return INSTANCE;
    }

    DkPdfLib getLibrary() {
        return library;
    }

    String getWordSegData() {
        return wordSegData;
    }
}
