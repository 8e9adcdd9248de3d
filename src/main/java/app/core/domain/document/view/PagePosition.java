package app.core.domain.document.view;

/**
 * A page of a laid-out book as an outline finds it by index (AbstractPosition.seek); each kind of
 * book's position is a subclass.
 */
public abstract class PagePosition {
}
