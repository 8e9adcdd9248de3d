/*
 * A bookmark kind of Note: getKind always reports BOOKMARK, and copy builds a fresh instance by
 * passing each inherited value through its setter.
 */
package app.book.model;

/**
 * Aim: 书签笔记
 * <p>
 */
public class BookmarkAnnotation extends Note {

    protected BookmarkAnnotation() {
    }

    @Override
    public AnnotationType getKind() {
        return AnnotationType.BOOKMARK;
    }

    @Override
    public Note copy() {
        // Only the values set below carry over into the copy, so a value added to Note must also
        // be copied here or the copy keeps its default.
        BookmarkAnnotation bookmark = new BookmarkAnnotation();
        bookmark.setPosition(getPosition());
        bookmark.setCreatedAt(getCreatedAt());
        bookmark.setContent(getContentValue());

        bookmark.setUpdatedAt(getUpdatedAt());
        bookmark.setDeletedAt(getDeletedAt());
        bookmark.setEndPoint(getEndPoint());
        bookmark.setStartPoint(getStartPoint());
        bookmark.setComment(getComment());
        return bookmark;
    }
}
