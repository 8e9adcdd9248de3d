/*
 * Callbacks from IdeaInputDialog: trimmed text and visibility on submit, or a discard when closed
 * unchanged.
 */
package app.reader.core.ui.reading;

public interface IdeaInputListener {
    void onSubmit(String txt, boolean isPublic);
    void onDiscard();
}
