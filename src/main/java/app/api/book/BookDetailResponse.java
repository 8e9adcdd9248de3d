package app.api.book;

/**
 * The store's detail of a book as a detail request answers it: an audio book's or serial's
 * ({@link AudioDetail}) or a whole book's.
 */
public interface BookDetailResponse {
}
