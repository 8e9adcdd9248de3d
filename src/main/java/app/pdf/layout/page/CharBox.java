package app.pdf.layout.page;

/**
 * One character of a page and its box.
 */
public abstract class CharBox {
}
