package app.reader.core;

/** A page's way to tell the user something short (a toast). */
public interface PromptFeature {
    /**
     * A short text that the user sees briefly.
     */
    void prompt(String message);
}
