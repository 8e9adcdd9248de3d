package app.document.view.spread;

/**
 * One typesetting of an EPUB book under one set of layout options; the flow positions that it
 * resolved keep a weak link to it.
 */
public abstract class Engine {
}
