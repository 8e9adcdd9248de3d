package app.cloud.books;

/**
 * A gift that comes with the book being read.
 */
public interface Gift {
}
