package app.api.book;

/**
 * The comment session of the book being read.
 */
public interface CommentSession {
}
