package app.main.core.page;

/**
 * Marks a feature of the home screen that a page finds through its host.
 */
public interface ChatSession {
}
