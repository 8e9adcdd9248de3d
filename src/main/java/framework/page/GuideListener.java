package framework.page;

/**
 * Marks a feature that shows the user guides of a screen; a page finds it through its host.
 */
public interface GuideListener {
}
