package app.cloud.books;

import app.api.book.BookCertification;

/**
 * The cloud's answer for a bought book: where to download its file, its revision and MD5, and its
 * DRM certificate.
 */
public class BookResponse {
    private final String bookUri;
    private final String bookRevision;
    private final String bookMd5;
    private final BookCertification bookCertification;

    /**
     * The values are kept as given and none is checked, so any of them may be null.
     */
    public BookResponse(String bookUri, String bookRevision, String bookMd5, BookCertification bookCertification) {
        this.bookUri = bookUri;
        this.bookRevision = bookRevision;
        this.bookMd5 = bookMd5;
        this.bookCertification = bookCertification;
    }

    public String getBookUri() {
        return bookUri;
    }

    public String getBookRevision() {
        return bookRevision;
    }

    public String getBookMd5() {
        return bookMd5;
    }

    public BookCertification getBookCertification() {
        return bookCertification;
    }
}
