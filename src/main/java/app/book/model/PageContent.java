/*
 * Single-method source that produces a ViewShelfItem on each fetch call.
 */
package app.book.model;

public interface PageContent {

    ViewShelfItem fetch();

}
