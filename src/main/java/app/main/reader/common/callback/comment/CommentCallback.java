package app.main.reader.common.callback.comment;

import store.comment.dialog.CommentDraft;

/** Hears the review that a comment dialog hands back: the draft submitted, or the one left when it closed. */
public interface CommentCallback {
    /**
     * The same method hears both a submitted draft and one left on closing.
     */
    void onPublish(CommentDraft draft);
}
